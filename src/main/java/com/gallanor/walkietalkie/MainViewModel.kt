/*
 * Bridges the UI to the Wi‑Fi Direct manager and the shared WalkieEngine: it re-exposes their
 * state flows, forwards user actions, and runs coroutines in viewModelScope that keep the voice
 * link, peer discovery and link RSSI up to date. Startup happens in two stages. The init block
 * wires the observers and the relay. onReadyAfterPermissions then starts the sensors, the
 * discovery loop, and the auto-relay and group-host controllers, which call back into this class
 * for current state and actions. Whether the relay is connected depends on the offline mode, mesh
 * bridge and auxiliary-path flags in RelayPrefs. Offline map tiles come from a bundled, low-zoom
 * and high-zoom bootstrap plus a location-driven near-me download, with progress posted to UI
 * flows on the main dispatcher.
 */
package com.gallanor.walkietalkie

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.gallanor.walkietalkie.audio.VoiceAudioRoute
import com.gallanor.walkietalkie.core.AutoRelayController
import com.gallanor.walkietalkie.core.GroupHostController
import com.gallanor.walkietalkie.core.WalkieEngine
import com.gallanor.walkietalkie.map.MapPrefs
import com.gallanor.walkietalkie.map.OfflineMapHelper
import com.gallanor.walkietalkie.model.ChatHomeItem
import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.model.GeoPoint
import com.gallanor.walkietalkie.model.PeerLocation
import com.gallanor.walkietalkie.net.RelayPrefs
import com.gallanor.walkietalkie.p2p.WifiDirectManager
import com.gallanor.walkietalkie.service.WalkieService
import com.gallanor.walkietalkie.team.TeamPrefs
import com.gallanor.walkietalkie.util.DistancePrefs
import com.gallanor.walkietalkie.util.EmulatorHelper
import com.gallanor.walkietalkie.util.ImageUtil
import com.gallanor.walkietalkie.util.WifiDirectPrepHelper
import com.gallanor.walkietalkie.util.WifiLinkRssi
import com.gallanor.walkietalkie.wear.WearConfigSync
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Every coroutine here runs in viewModelScope, so the polling loops and collectors all end when
 * the ViewModel is cleared.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Resolved through getApplication on each access; it returns the same Application passed to
     * the constructor.
     */
    @get:JvmName("applicationRef") private val application get() = getApplication<Application>()

    val wifi = WifiDirectManager(app)
    /**
     * Holds only the last_prompt_ms timestamp that prepareWifiDirect uses for its five-minute
     * prompt cooldown.
     */
    private val prepPrefs: SharedPreferences = app.getSharedPreferences("pich_wifi_prep", Context.MODE_PRIVATE)
    /** Wi‑Fi Direct preparation message shown to the user. */
    private val _wifiPrepMessage = MutableStateFlow<String?>(null)
    val wifiPrepMessage: StateFlow<String?> = _wifiPrepMessage.asStateFlow()
    /**
     * Mirrors the ready flag of the last preparation result; setOfflineMode(false) resets it to
     * false.
     */
    private val _wifiPrepReady = MutableStateFlow(false)
    val wifiPrepReady: StateFlow<Boolean> = _wifiPrepReady.asStateFlow()
    /**
     * Null before the first sample and whenever the poll finds Wi‑Fi Direct not connected.
     */
    private val _wifiLinkRssi = MutableStateFlow<Int?>(null)
    /** Smoothed Wi‑Fi Direct link RSSI (dBm) while connected. */
    val wifiLinkRssi: StateFlow<Int?> = _wifiLinkRssi.asStateFlow()

    /**
     * Kotlin runs this block in declaration order together with the property initializers, so
     * fields declared further down are not yet assigned while it runs. The engine is initialized
     * first because the observers started below read its flows.
     */
    init {
        WalkieEngine.init(app)
        wifi.init()
        observeGroupFormation()
        // Poll the Wi‑Fi Direct link RSSI
        startWifiRssiPolling()
        // Auto-download nearby map tiles as the own location changes
        observeSelfLocationForNearMeTiles()
        // Sends the current settings to the watch once at startup; setStayBehind sends them again
        // after each change.
        WearConfigSync.push(app)
        // Connect the relay unless offline mode is on without the auxiliary path.
        if (!RelayPrefs.isOfflineMode(app) || RelayPrefs.isAuxEnabled(app)) {
            // Emulators never connect to the relay.
            if (!EmulatorHelper.isEmulator()) {
                // The relay connects when offline mode is off, or when it is on with the auxiliary
                // path enabled. For example, offline mode on with aux off leaves the relay
                // disconnected here.
                WalkieEngine.enableRelay(RelayPrefs.getUrl(app), RelayPrefs.getRoom(app))
            }
        }
    }

    /** Handles Wi‑Fi Direct preparation steps that need user action. */
    var wifiPrepAction: ((WifiDirectPrepHelper.UserAction) -> Unit)? = null

    /** Automatic background relay controller. */
    private var autoRelayController: AutoRelayController? = null
    /** Launches the QR scanner for the E2EE key. */
    var e2eeScanLauncher: (() -> Unit)? = null
    /** Status text of the group host controller. */
    val groupHostStatus = MutableStateFlow("")
    /** Whether the group host controller is hosting. */
    val groupHosting = MutableStateFlow(false)

    /**
     * These refer to the same flow objects owned by the Wi‑Fi Direct manager and the engine, so
     * the UI observes them directly and this class adds no buffering or copying.
     */
    val connectionState = wifi.state
    val peers = wifi.peers
    val peerLocation = WalkieEngine.peerLocation
    val peerTelemetry = WalkieEngine.peers
    val peerPresenceTick = WalkieEngine.peerPresenceTick
    val transmitting = WalkieEngine.transmitting
    val selfFloor = WalkieEngine.selfFloor
    val calibrated = WalkieEngine.calibrated
    val selfLocation = WalkieEngine.selfLocation
    val selfLocationAccuracy = WalkieEngine.selfLocationAccuracy
    val selfLocationCoarse = WalkieEngine.selfLocationCoarse
    val p2pSocketUp = WalkieEngine.connected
    val p2pPeerCount = WalkieEngine.p2pPeerCount
    val goServerUp = WalkieEngine.goServerUp
    val groupInfo = wifi.groupInfo

    val autoRelayActive = WalkieEngine.autoRelayActive
    val autoRelayNearbyCount = WalkieEngine.autoRelayNearbyCount

    val extendedVoiceMode = WalkieEngine.extendedVoiceMode

    val chat = WalkieEngine.chat
    val activeConv = WalkieEngine.activeConv
    val contacts = WalkieEngine.contacts
    val unread = WalkieEngine.unread
    val incomingCall = WalkieEngine.incomingCall
    /** Peers locked by the user. */
    val lockedPeerIds = WalkieEngine.lockedPeerIds
    val thresholdMeters = WalkieEngine.thresholdMeters
    /** Prompt asking whether to keep the connection after a disconnect. */
    val disconnectKeepPrompt = WalkieEngine.disconnectKeepPrompt

    /** Whether the relay is connected. */
    val relayConnected: StateFlow<Boolean> = WalkieEngine.relayConnected

    /** Guardian (safety) state. */
    val guardianState = WalkieEngine.guardianState

    // —— Team tasks and route ——
    private val teamPrefs = TeamPrefs(app)
    /**
     * Loaded once from TeamPrefs at construction. addTask and toggleTask write the prefs before
     * the flow, so the stored list and the flow stay in step.
     */
    private val _tasks = MutableStateFlow(teamPrefs.tasks)
    val tasks: StateFlow<List<TeamPrefs.TaskItem>> = _tasks.asStateFlow()
    /**
     * Starts from the engine's saved route; edits stay local to this flow until saveRoute hands
     * the list to the engine.
     */
    private val _routeDraft = MutableStateFlow(WalkieEngine.getRoute())
    val routeDraft: StateFlow<List<GeoPoint>> = _routeDraft.asStateFlow()

    /** Last three RSSI samples, averaged to suppress flicker. */
    private val rssiSamples: ArrayDeque<Int> = ArrayDeque(3)

    val openChatTabTick = WalkieEngine.openChatTabTick

    /**
     * One status text shared by the bootstrap, high-zoom and near-me downloads, so whichever
     * download posts last is what the UI shows.
     */
    internal val _mapDownloadStatus = MutableStateFlow<String?>(null)
    val mapDownloadStatus: StateFlow<String?> = _mapDownloadStatus.asStateFlow()
    /**
     * Set to 0.0 when a download starts, to 1.0 when the low-zoom download completes, and to null
     * after an error.
     */
    internal val _mapDownloadProgress = MutableStateFlow<Double?>(null)
    val mapDownloadProgress: StateFlow<Double?> = _mapDownloadProgress.asStateFlow()
    /**
     * Lets only one bootstrap run at a time. It is cleared on failure so a later call can retry,
     * and stays set after success.
     */
    private val mapBootstrapStarted = AtomicBoolean(false)
    /**
     * Held while a near-me download is running. Every early return in maybeAutoDownloadNearMe and
     * both completion callbacks must clear it, otherwise auto-download never runs again.
     */
    private val nearMeDownloadBusy = AtomicBoolean(false)
    /** Minimum move from the last near-me center before tiles are fetched again. */
    private val NEAR_ME_RELOAD_METERS = 1000.0

    /** Called once the permissions are granted: starts sensors, discovery and the controllers. */
    fun onReadyAfterPermissions() {
        // A second call returns at once, so the loops and controllers below are started only once
        // per ViewModel.
        if (readyAfterPerms) return
        readyAfterPerms = true
        WalkieEngine.startSensors()
        startOfflineDiscoveryLoop()
        startAutoRelayController()
        startGroupHostController()
        // The map bootstrap waits for onboarding; if onboarding is not done yet, setOnboardingDone
        // starts it later.
        if (RelayPrefs.isOnboardingDone(application)) {
            startMapBootstrapIfNeeded()
        }
        if (RelayPrefs.isOfflineMode(application)) {
            // In offline mode the preparation prompt is forced here, bypassing the five-minute
            // cooldown.
            prepareWifiDirect(autoOpenSettings = true, forcePrompt = true)
        }
    }

    /** Link RSSI poll: every 4 s while connected, every 2 s otherwise.
     *  Reads the RSSI of the first peer and feeds the smoothed value to the engine. */
    private fun startWifiRssiPolling() {
        // The loop never exits on its own and ends only when viewModelScope is cancelled.
        viewModelScope.launch {
            while (true) {
                // The state is read before the delay, so the branch taken after waking reflects
                // the state at the start of the wait, not at its end.
                val connected = wifi.state.value == ConnectionState.CONNECTED
                delay(if (connected) 4000L else 2000L)
                if (!connected) {
                    // Clearing the window makes a new connection average only its own readings
                    // instead of mixing in samples from an earlier link.
                    rssiSamples.clear()
                    _wifiLinkRssi.value = null
                    WalkieEngine.updateWifiLinkState(false, null)
                    continue
                }
                val peer = wifi.peers.value.firstOrNull()
                // Only the first listed peer is read; with no peers, a null address is passed on
                // as is. A null reading leaves the window and the published value unchanged.
                val r = WifiLinkRssi.read(application, true, peer?.address)
                if (r != null) {
                    // Sliding window of at most three samples, with the oldest dropped first.
                    // Example: -60, -62 and -67 average to -63. Adding -70 drops -60 and gives
                    // -66.33, which toInt truncates to -66.
                    if (rssiSamples.size >= 3) rssiSamples.removeFirst()
                    rssiSamples.addLast(r)
                    val smoothed = rssiSamples.average().toInt()
                    val prev = _wifiLinkRssi.value
                    // Update only on a change of at least 3 dB to avoid flicker
                    if (prev == null || abs(smoothed - prev) >= 3) {
                        // Example: with -63 shown, a new average of -65 (difference 2) is ignored,
                        // while -66 (difference 3) is published. The engine therefore only sees
                        // changes of 3 dB or more.
                        _wifiLinkRssi.value = smoothed
                        // Feed the smoothed value to the engine's distance model
                        WalkieEngine.updateWifiLinkState(true, smoothed)
                    }
                }
            }
        }
    }

    /** Manual calibration: store the current link RSSI as measured at [distanceM]. */
    fun calibrateRssiAtDistance(distanceM: Float): Boolean {
        // Fails when there is no smoothed reading. The connection check also rejects a value left
        // over from before a disconnect that the poll has not cleared yet.
        val rssi = _wifiLinkRssi.value ?: return false
        if (wifi.state.value != ConnectionState.CONNECTED) return false
        // Returns true only after the RSSI/distance pair has been handed to DistancePrefs.
        DistancePrefs.applyRssiCalibration(application, rssi, distanceM)
        return true
    }

    /** Clears the personal RSSI calibration. */
    fun clearRssiCalibration() {
        DistancePrefs.clearRssiCalibration(application)
    }

    /**
     * Starts four independent coroutines: standby on group formation, voice-link setup on state
     * changes, a 3-second retry poll, and teardown when the link drops.
     */
    private fun observeGroupFormation() {
        viewModelScope.launch {
            wifi.groupInfo.collect { info ->
                if (info != null) {
                    // Any non-null group info puts the service in standby; null emissions are
                    // ignored.
                    WalkieService.standby(application)
                }
            }
        }

        // —— Bring up the voice link once the Wi‑Fi Direct group is connected ——
        viewModelScope.launch {
            // Re-evaluated whenever the state, the voice socket flag or the group info changes.
            // distinctUntilChanged drops repeats of the same triple, so an unchanged situation
            // does not trigger ensureVoiceLink again.
            combine(
                wifi.state,
                WalkieEngine.connected,
                wifi.groupInfo
            ) { state, voiceUp, info ->
                Triple(state, voiceUp, info)
            }.distinctUntilChanged().collect { (state, voiceUp, info) ->
                if (state != ConnectionState.CONNECTED) return@collect
                if (info == null) return@collect
                if (voiceUp) return@collect
                // Reached only when Wi‑Fi Direct is connected, group info is known and the voice
                // socket is down. Both parts of the group info are passed through unchanged.
                WalkieEngine.ensureVoiceLink(info.first, info.second)
            }
        }
        // Every 3 s: if Wi‑Fi Direct is connected but the voice socket is down, retry the voice link.
        viewModelScope.launch {
            // Backup retry. The combine above fires only on changes, so if ensureVoiceLink fails
            // and nothing changes afterwards, this loop is the only thing that tries again.
            while (true) {
                delay(3000L)
                if (wifi.state.value == ConnectionState.CONNECTED && !WalkieEngine.connected.value) {
                    wifi.groupInfo.value?.let { info ->
                        WalkieEngine.ensureVoiceLink(info.first, info.second)
                    }
                }
            }
        }
        viewModelScope.launch {
            // A StateFlow delivers its current value on collection, so if Wi‑Fi Direct is not
            // connected at startup, stopConnection runs immediately. After that, every
            // non-connected state tears the voice connection down.
            wifi.state.collect { st ->
                if (st != ConnectionState.CONNECTED) {
                    WalkieEngine.stopConnection()
                }
            }
        }
    }

    /**
     * Set once by onReadyAfterPermissions and never cleared. prepareWifiDirect and
     * registerWifiReceiver start discovery only while it is true.
     */
    private var readyAfterPerms = false
    /**
     * Key of the group for which standby was last requested. It is cleared on any non-connected
     * state and in disconnect, so reconnecting to the same group requests standby again.
     */
    internal var lastServiceKey: String? = null
    /**
     * Null until onReadyAfterPermissions. Calls through it before then, such as
     * createGroupAndInviteAll, do nothing.
     */
    private var groupHostController: GroupHostController? = null

    /**
     * Periodic peer discovery (every 45 s, 60 s on emulators) and tracking of the connection state.
     */
    private fun startOfflineDiscoveryLoop() {
        // The loop waits before each pass, so the first periodic discovery runs one full period
        // after start: 45 s, or 60 s on emulators. A pass is skipped while auto relay is active or
        // Wi‑Fi Direct is connected.
        val period = if (EmulatorHelper.isEmulator()) 60_000L else 45_000L
        viewModelScope.launch {
            while (true) {
                delay(period)
                if (autoRelayActive.value) continue
                if (connectionState.value == ConnectionState.CONNECTED) continue
                startDiscovery()
            }
        }
        viewModelScope.launch {
            connectionState.collect { st ->
                if (st == ConnectionState.CONNECTED) {
                    // The key joins both parts of the group info with a colon. A null group info
                    // yields no key, so no standby call is made for that connection event.
                    val key = wifi.groupInfo.value?.let { "${it.first}:${it.second}" }
                    if (key != null && key != lastServiceKey) {
                        lastServiceKey = key
                        WalkieService.standby(application)
                    }
                } else {
                    lastServiceKey = null
                }
            }
        }
    }

    /**
     * Both drop any regular access-point connection before starting the Wi‑Fi Direct operation.
     */
    fun startDiscovery() { WifiDirectPrepHelper.disconnectFromAp(application); wifi.discoverPeers() }
    fun createWifiGroup() { WifiDirectPrepHelper.disconnectFromAp(application); wifi.createGroup() }

    /** Wi‑Fi / location preparation, only in offline mode. Settings are opened only with [autoOpenSettings],
     *  at most once every 5 minutes; [forcePrompt] skips that cooldown. */
    fun prepareWifiDirect(autoOpenSettings: Boolean = true, forcePrompt: Boolean = false) {
        // Outside offline mode nothing runs, and the previous message and ready flag keep their
        // values.
        if (!RelayPrefs.isOfflineMode(application)) return
        val now = System.currentTimeMillis()
        // Example: a stored value of 0 (never prompted) exceeds 300000 ms, so the first call
        // prompts. A prompt 120000 ms ago blocks prompting unless forcePrompt is set. With
        // autoOpenSettings false there is never a prompt.
        val shouldPrompt = autoOpenSettings && (forcePrompt || now - prepPrefs.getLong("last_prompt_ms", 0L) > 300_000L)
        val res = WifiDirectPrepHelper.prepare(application, shouldPrompt)
        _wifiPrepReady.value = res.status.ready
        _wifiPrepMessage.value = res.message
        if (shouldPrompt && res.actions.isNotEmpty()) {
            // The timestamp is saved only when a prompt produced actions, so a prompt with nothing
            // to do does not start the cooldown.
            prepPrefs.edit().putLong("last_prompt_ms", now).apply()
            // Each action goes to the callback supplied by the UI; if no callback is set, the
            // actions are dropped.
            res.actions.forEach { wifiPrepAction?.invoke(it) }
        }
        // Discovery needs permissions to have been handled by onReadyAfterPermissions, and Wi‑Fi,
        // location and permissions all reported ok. It does not depend on whether a prompt was
        // shown.
        if (readyAfterPerms && res.status.wifiOn && res.status.locationOn && res.status.permissionsOk) {
            startDiscovery()
        }
    }
    fun setOfflineMode(enabled: Boolean) {
        // The preference is written first because prepareWifiDirect reads it and returns early
        // when offline mode is off.
        RelayPrefs.setOfflineMode(application, enabled)
        if (enabled) {
            // Offline: keep the relay only for the mesh bridge or the auxiliary path.
            if (RelayPrefs.isMeshBridgeEnabled(application) || RelayPrefs.isAuxEnabled(application)) {
                // In offline mode the relay stays up only if the mesh bridge or the auxiliary path
                // is enabled. For example, bridge off and aux on keeps it connected, while both
                // off disconnects it.
                WalkieEngine.enableRelay(RelayPrefs.getUrl(application), RelayPrefs.getRoom(application))
            } else {
                WalkieEngine.disableRelay()
            }
            prepareWifiDirect(autoOpenSettings = true, forcePrompt = true)
        }
        else {
            // Leaving offline mode always reconnects the relay and clears the preparation message
            // and ready flag.
            WalkieEngine.enableRelay(RelayPrefs.getUrl(application), RelayPrefs.getRoom(application))
            _wifiPrepMessage.value = null
            _wifiPrepReady.value = false
        }
    }
    /** Turns the mesh bridge on or off. */
    fun setMeshBridge(enabled: Boolean) {
        // Enabling always connects the relay, whatever the offline mode.
        RelayPrefs.setMeshBridgeEnabled(application, enabled)
        if (enabled) {
            WalkieEngine.enableRelay(RelayPrefs.getUrl(application), RelayPrefs.getRoom(application))
        } else if (RelayPrefs.isOfflineMode(application) && !RelayPrefs.isAuxEnabled(application) &&
            wifi.state.value == ConnectionState.CONNECTED
        ) {
            // The relay is dropped only when offline mode is on, the auxiliary path is off and
            // Wi‑Fi Direct is connected. Otherwise, turning the bridge off leaves the relay as it
            // is.
            WalkieEngine.disableRelay()
        }
    }
    /** Mesh hop limit (TTL). */
    fun setMeshTtl(ttl: Int) = RelayPrefs.setMeshTtl(application, ttl)

    /** Auxiliary path: enable it without connecting yet. */
    fun prepareRelayAux() {
        // Only the preference changes; nothing connects until enableRelay is called.
        RelayPrefs.setAuxEnabled(application, true)
    }
    /** Auxiliary path: save the relay, keep the standby service running and connect. */
    fun enableRelay(url: String, room: String) {
        // The settings are saved and the aux flag set before connecting, so the stored URL and
        // room match the live relay connection.
        RelayPrefs.save(application, url, room)
        RelayPrefs.setAuxEnabled(application, true)
        WalkieService.standby(application)
        WalkieEngine.enableRelay(url, room)
    }
    fun disableRelay() {
        // The aux flag is cleared either way, but the relay stays connected while the mesh bridge
        // is enabled.
        RelayPrefs.setAuxEnabled(application, false)
        // The mesh bridge still needs the relay connection.
        if (!RelayPrefs.isMeshBridgeEnabled(application)) {
            WalkieEngine.disableRelay()
        }
    }

    /** Become group owner and invite every discovered peer. */
    fun createGroupAndInviteAll() {
        // Preparation runs with the normal cooldown. Hosting starts only if
        // onReadyAfterPermissions has already created the controller.
        prepareWifiDirect(autoOpenSettings = true, forcePrompt = false)
        groupHostController?.startHostAndInviteAll()
    }

    fun connectTo(address: String) { wifi.connect(address) }
    fun disconnect() {
        // Order matters: the host controller stops first so it cannot re-create the group while
        // the link is being torn down, and the auto-relay controller learns of the manual
        // disconnect before the link drops.
        groupHostController?.stop()
        autoRelayController?.onManualDisconnect()
        WalkieEngine.stopConnection()
        WalkieService.stop(application)
        wifi.disconnect()
        // Reset so the next connection, even to the same group, requests standby again.
        lastServiceKey = null
    }

    fun calibrateFloor(value: Int) = WalkieEngine.calibrate(value)
    fun pttDown() = WalkieEngine.pttDown()
    fun pttUp() = WalkieEngine.pttUp()
    fun sendText(text: String) = WalkieEngine.sendText(text)
    fun setActiveConv(key: String) = WalkieEngine.setActiveConv(key)
    fun chatHomeItems(): List<ChatHomeItem> = WalkieEngine.chatHomeItems()
    fun convTitle(key: String): String = WalkieEngine.convTitle(key)
    fun rememberChatContact(sid: String, name: String?) = WalkieEngine.rememberChatContact(sid, name)
    fun resolveDisconnectKeepPrompt(keep: Boolean) = WalkieEngine.resolveDisconnectKeepPrompt(keep)

    /** Compresses the image off the main thread and sends it. */
    fun sendImage(uri: Uri) {
        // Runs on the IO dispatcher. If compression returns null, nothing is sent and no error is
        // reported.
        viewModelScope.launch(Dispatchers.IO) {
            val bytes = ImageUtil.compressFromUri(application, uri)
            if (bytes != null) {
                WalkieEngine.sendImage(bytes)
            }
        }
    }

    fun startVoiceClip() = WalkieEngine.startVoiceClip()
    fun stopAndSendVoiceClip() = WalkieEngine.stopAndSendVoiceClip()
    fun playVoiceClip(bytes: ByteArray) = WalkieEngine.playVoiceClip(bytes)
    fun requestCall() = WalkieEngine.requestCall()

    /** Calls the active conversation, or the group when none is selected. */
    fun requestCallForActiveConv(): Boolean {
        val key = WalkieEngine.activeConv.value
        // A blank active-conversation key means nothing is selected; for example, an empty string
        // is mapped to the group conversation.
        return WalkieEngine.requestCallForConv(if (key.isBlank()) "group" else key)
    }

    fun joinIncomingCall() = WalkieEngine.joinIncomingCall()
    fun dismissCall() = WalkieEngine.dismissIncomingCall()

    fun toggleLockPeer(senderId: String) = WalkieEngine.toggleLockPeer(senderId)
    fun clearLockedPeers() = WalkieEngine.clearLockedPeers()
    fun setThreshold(meters: Int) = WalkieEngine.setThreshold(meters)

    fun setForeground(value: Boolean) = WalkieEngine.setAppInForeground(value)
    fun setScreenInteractive(on: Boolean) = WalkieEngine.setScreenInteractive(on)
    fun isPeerOnline(sid: String): Boolean = WalkieEngine.isPeerOnline(sid)
    fun chatMemberIds(): List<String> = WalkieEngine.chatMemberIds()

    /** Registers the Wi‑Fi receiver and, once ready, re-runs preparation and discovery. */
    fun registerWifiReceiver() {
        // The receiver is registered on every call; preparation and discovery follow only after
        // permissions are ready.
        wifi.register()
        if (!readyAfterPerms) return
        if (RelayPrefs.isOfflineMode(application)) {
            prepareWifiDirect(autoOpenSettings = true, forcePrompt = false)
        }
        // Discovery is skipped while connected, matching the periodic loop.
        if (wifi.state.value != ConnectionState.CONNECTED) {
            startDiscovery()
        }
    }
    fun unregisterWifiReceiver() = wifi.unregister()

    fun canPtt(): Boolean = WalkieEngine.canPtt()
    fun getVoiceOutputRoute(): VoiceAudioRoute.OutputRoute = WalkieEngine.getVoiceOutputRoute()
    fun setVoiceOutputRoute(route: VoiceAudioRoute.OutputRoute): VoiceAudioRoute.OutputRoute =
        WalkieEngine.setVoiceOutputRoute(route)

    fun setAutoBackgroundRelay(enabled: Boolean) {
        // The preference is always stored. Before onReadyAfterPermissions the controller is null,
        // so only the preference changes.
        RelayPrefs.setAutoBackgroundRelayEnabled(application, enabled)
        if (enabled) {
            autoRelayController?.start()
        } else {
            autoRelayController?.stop()
        }
    }

    fun isAutoBackgroundRelayEnabled(): Boolean = RelayPrefs.isAutoBackgroundRelayEnabled(application)

    private fun startAutoRelayController() {
        val app = application
        // The controller decides auto-relay behaviour. These callbacks give it snapshots of the
        // current flow values and send its actions to the Wi‑Fi Direct manager and the engine.
        val controller = AutoRelayController(viewModelScope, app, object : AutoRelayController.Callbacks {
            override fun connectionState(): ConnectionState = wifi.state.value

            override fun discoveredPeers(): List<AutoRelayController.DiscoveredPeer> =
                wifi.peers.value.map { AutoRelayController.DiscoveredPeer(it.name, it.address) }

            override fun telemetryPeers(): Map<String, PeerLocation> = WalkieEngine.peers.value

            override fun selfLocation(): Location? = WalkieEngine.selfLocation.value

            override fun isTcpConnected(): Boolean = WalkieEngine.connected.value

            override fun connectTo(address: String) { wifi.connect(address) }

            // Calls the manager directly, without the access-point disconnect that createWifiGroup
            // performs.
            override fun createGroup() { wifi.createGroup() }

            override fun discoverPeers() { wifi.discoverPeers() }

            override fun ensureStandbyService() { WalkieService.standby(app) }

            override fun onAutoRelayActive(active: Boolean, nearbyCount: Int) {
                WalkieEngine.setAutoRelayState(active, nearbyCount)
            }

            override fun ensureMeshBridge() { WalkieEngine.ensureMeshBridgeForAutoRelay() }
        })
        // Started unconditionally here; setAutoBackgroundRelay later starts or stops it.
        controller.start()
        autoRelayController = controller
    }

    private fun startGroupHostController() {
        // Unlike the auto-relay callbacks, createGroup here goes through createWifiGroup, which
        // leaves any access-point connection first.
        groupHostController = GroupHostController(viewModelScope, application, object : GroupHostController.Callbacks {
            override fun createGroup() { createWifiGroup() }

            override fun discoverPeers() { wifi.discoverPeers() }

            override fun connectTo(address: String) { wifi.connect(address) }

            // Ownership is the first element of the group info; null info counts as not owner.
            override fun isGroupOwner(): Boolean = wifi.groupInfo.value?.first == true

            override fun isWifiConnected(): Boolean = wifi.state.value == ConnectionState.CONNECTED

            override fun discoveredPeers(): List<GroupHostController.PeerEntry> =
                wifi.peers.value.map { GroupHostController.PeerEntry(it.name, it.address) }

            override fun goTcpPeerCount(): Int = WalkieEngine.p2pPeerCount.value

            override fun localVoiceSocketUp(): Boolean = WalkieEngine.connected.value

            override fun goServerListening(): Boolean = WalkieEngine.goServerUp.value
        })
        // Mirror the controller state into the UI flows
        viewModelScope.launch {
            // The controller was assigned just above, so this null check only enables the smart
            // cast. Hosting and status are copied into the public flows the UI reads.
            val controller = groupHostController ?: return@launch
            controller.hosting.collect { groupHosting.value = it }
        }
        viewModelScope.launch {
            val controller = groupHostController ?: return@launch
            controller.status.collect { groupHostStatus.value = it }
        }
    }

    /**
     * Voice is ready when Wi‑Fi Direct and the voice socket are up;
     * as group owner, at least one TCP client must be connected as well.
     */
    fun groupVoiceReady(): Boolean {
        // Examples: a client (first is false) with the socket up is ready. An owner with 0 TCP
        // peers is not ready, and with 1 it is. Null group info with the socket up is ready.
        if (connectionState.value != ConnectionState.CONNECTED || !p2pSocketUp.value) return false
        val g = groupInfo.value
        return g == null || !g.first || p2pPeerCount.value >= 1
    }
    fun selfDeviceName(): String = WalkieEngine.selfDeviceName()
    fun selfDialCode(): String = WalkieEngine.selfDialCode()

    /**
     * Builds a new list each time, so the StateFlow sees a different value and emits it.
     */
    fun addRoutePoint(lat: Double, lon: Double) { _routeDraft.value = _routeDraft.value + GeoPoint(lat, lon) }

    /** Adds the current location to the route draft. */
    fun addCurrentLocationToRoute() {
        // Without a location fix, no point is added.
        val loc = WalkieEngine.selfLocation.value ?: return
        addRoutePoint(loc.latitude, loc.longitude)
    }

    fun clearRouteDraft() { _routeDraft.value = emptyList() }
    fun saveRoute() {
        // Keep the service in standby so the route is followed in the background
        WalkieService.standby(application)
        // The draft is kept after saving, so later edits build on the saved route.
        WalkieEngine.setRoute(_routeDraft.value)
    }

    // —— Safety distance threshold ——
    fun safetyThreshold() = WalkieEngine.safetyThreshold
    fun setSafetyThreshold(meters: Int) { WalkieEngine.safetyThreshold = meters }

    // —— Emergency contact ——
    fun emergencyContact(): Pair<String, String> = WalkieEngine.emergencyContact
    fun setEmergencyContact(name: String, phone: String) = WalkieEngine.setEmergencyContact(name, phone)

    // —— Medical card ——
    fun medBlood() = WalkieEngine.medCard.medBlood
    fun medAllergies() = WalkieEngine.medCard.medAllergies
    fun medNotes() = WalkieEngine.medCard.medNotes
    fun medPhone() = WalkieEngine.medCard.medPhone
    fun saveMedCard(blood: String, allergies: String, notes: String, phone: String) =
        WalkieEngine.saveMedCard(blood, allergies, notes, phone)

    // —— Team to-do list (new tasks are announced in the chat) ——
    fun addTask(text: String) {
        // Text is trimmed first, and blank input adds nothing.
        val t = text.trim(); if (t.isEmpty()) return
        val next = _tasks.value + TeamPrefs.TaskItem(t, false)
        // The prefs are written before the flow, so a restart reloads the same list. The chat
        // announcement uses the trimmed text.
        teamPrefs.tasks = next; _tasks.value = next
        WalkieEngine.sendText("📋 任務：$t")
    }

    fun toggleTask(index: Int, done: Boolean) {
        val cur = _tasks.value.toMutableList()
        // An out-of-range index is ignored silently. copy keeps the task text and changes only the
        // done flag.
        if (index in cur.indices) {
            cur[index] = cur[index].copy(done = done)
            teamPrefs.tasks = cur; _tasks.value = cur
        }
    }

    // —— Guardian ——
    fun setGuardEnabled(enabled: Boolean) {
        // The service is put in standby before the guardian is enabled; disabling leaves the
        // service as it is.
        if (enabled) {
            WalkieService.standby(application)
        }
        WalkieEngine.setGuardEnabled(enabled)
    }
    fun guardianIgnore() = WalkieEngine.guardianIgnore()
    fun guardianNotifyNow() = WalkieEngine.guardianNotifyNow()

    fun startMapBootstrapIfNeeded() {
        // Only the caller that flips the guard from false to true continues; concurrent or
        // repeated calls return here.
        if (!mapBootstrapStarted.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = application
            // If the helper cannot be constructed, the guard is cleared so a later call can try
            // again.
            val helper = runCatching { OfflineMapHelper(ctx) }.getOrNull() ?: run {
                mapBootstrapStarted.set(false)
                return@launch
            }
            // Bundled tiles mark the import and the low zoom as done.
            if (helper.hasBundledAssetTiles()) {
                MapPrefs.setBundledImported(ctx, true)
                MapPrefs.setLowZoomDone(ctx, true)
                // Assets under map_tiles/12 mean the higher zoom is bundled too. A failed asset
                // listing counts as not bundled.
                val imported = runCatching {
                    ctx.assets.list("map_tiles/12")?.isNotEmpty() == true
                }.getOrDefault(false)
                if (imported) {
                    MapPrefs.setHighZoomDone(ctx, true)
                    return@launch
                }
                // Only low zoom is bundled: higher zoom levels follow in the background
            }
            // Reached when nothing is bundled, or when only low zoom is bundled (that flag was
            // just set), in which case the high-zoom download starts.
            if (MapPrefs.isLowZoomDone(ctx)) {
                startHighZoomDownloadIfNeeded(helper)
                return@launch
            }
            withContext(Dispatchers.Main) {
                _mapDownloadStatus.value = "下載台灣離線圖（安裝後內建中）…"
                _mapDownloadProgress.value = 0.0
            }
            // Each callback posts its flow update to the main dispatcher rather than writing from
            // the thread that invokes it. Completion chains into the high-zoom download, and an
            // error clears the guard for a retry.
            helper.downloadTaiwanLowZoom(
                onProgress = { p ->
                    viewModelScope.launch(Dispatchers.Main) { _mapDownloadProgress.value = p }
                },
                onComplete = {
                    viewModelScope.launch(Dispatchers.Main) {
                        _mapDownloadStatus.value = "完成"
                        _mapDownloadProgress.value = 1.0
                    }
                    startHighZoomDownloadIfNeeded(helper)
                },
                onError = { e ->
                    mapBootstrapStarted.set(false)
                    viewModelScope.launch(Dispatchers.Main) {
                        _mapDownloadStatus.value = "下載失敗：$e"
                        _mapDownloadProgress.value = null
                    }
                },
            )
        }
    }

    private fun startHighZoomDownloadIfNeeded(helper: OfflineMapHelper) {
        // Skipped once high zoom is done; otherwise the status is set and progress is reset to 0.0
        // before the download begins.
        if (MapPrefs.isHighZoomDone(application)) return
        viewModelScope.launch(Dispatchers.Main) {
            _mapDownloadStatus.value = "背景下載台灣離線圖（中縮放）…"
            _mapDownloadProgress.value = 0.0
        }
        // An error clears the bootstrap guard, so the next startMapBootstrapIfNeeded call repeats
        // all checks. Success updates only the status text, and progress keeps its last reported
        // value.
        helper.downloadTaiwanHighZoom(
            onProgress = { p ->
                viewModelScope.launch(Dispatchers.Main) { _mapDownloadProgress.value = p }
            },
            onComplete = {
                viewModelScope.launch(Dispatchers.Main) { _mapDownloadStatus.value = "中縮放地圖就緒" }
            },
            onError = { e ->
                mapBootstrapStarted.set(false)
                viewModelScope.launch(Dispatchers.Main) {
                    _mapDownloadStatus.value = "中縮放下載失敗：$e"
                    _mapDownloadProgress.value = null
                }
            },
        )
    }

    private fun observeSelfLocationForNearMeTiles() {
        // Dispatched, not run at once: init calls this before the busy flag below it is assigned.
        viewModelScope.launch(Dispatchers.Main) {
            // Every non-null fix is passed on; the checks in maybeAutoDownloadNearMe decide
            // whether to download.
            WalkieEngine.selfLocation.collect { loc ->
                if (loc != null) maybeAutoDownloadNearMe(loc.latitude, loc.longitude)
            }
        }
    }

    private fun hasValidatedNetwork(): Boolean {
        // A missing service, active network or capability set counts as no network. Both INTERNET
        // and VALIDATED are required, so a network that claims internet but has not passed
        // validation is rejected.
        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun hasWifiTransport(): Boolean {
        // Reports only the transport of the active network; missing pieces count as not Wi‑Fi.
        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    internal fun maybeAutoDownloadNearMe(lat: Double, lon: Double) {
        // The cheap preference and network checks run before the busy flag is taken.
        if (!MapPrefs.isAutoNearMeEnabled(application)) return
        if (!hasValidatedNetwork()) return
        if (MapPrefs.isAutoNearMeWifiOnly(application) && !hasWifiTransport()) return
        // The flag is taken before the distance check, so every early return below has to release
        // it.
        if (!nearMeDownloadBusy.compareAndSet(false, true)) return
        val hadCenter = MapPrefs.hasNearMeCenter(application)
        if (hadCenter) {
            // Example: a stored center 800 m away is under the 1000 m limit and nothing is
            // fetched; at 1200 m a download starts. With no stored center, it starts at once. This
            // method never writes the center itself.
            val d = OfflineMapHelper.distanceMeters(
                MapPrefs.getNearMeLat(application), MapPrefs.getNearMeLon(application), lat, lon
            )
            if (d < NEAR_ME_RELOAD_METERS) {
                nearMeDownloadBusy.set(false)
                return
            }
        }
        val helper = runCatching { OfflineMapHelper(application) }.getOrNull() ?: run {
            nearMeDownloadBusy.set(false)
            return
        }
        viewModelScope.launch(Dispatchers.Main) {
            _mapDownloadStatus.value = "自動下載附近街道圖（Wi‑Fi）…"
            _mapDownloadProgress.value = 0.0
        }
        // Both completion and error release the busy flag; only the error path clears the
        // progress.
        helper.downloadNearMe(
            centerLat = lat,
            centerLon = lon,
            onProgress = { p ->
                viewModelScope.launch(Dispatchers.Main) { _mapDownloadProgress.value = p }
            },
            onComplete = {
                nearMeDownloadBusy.set(false)
                viewModelScope.launch(Dispatchers.Main) { _mapDownloadStatus.value = "附近街道圖已更新" }
            },
            onError = { e ->
                nearMeDownloadBusy.set(false)
                viewModelScope.launch(Dispatchers.Main) {
                    _mapDownloadStatus.value = "自動下載失敗：$e"
                    _mapDownloadProgress.value = null
                }
            },
        )
    }

    fun needsOnboarding(): Boolean = !RelayPrefs.isOnboardingDone(application)
    fun setOnboardingDone() {
        RelayPrefs.setOnboardingDone(application, true)
        WalkieService.standby(application)
        // This can start the bootstrap before onReadyAfterPermissions runs; the atomic guard stops
        // that later call from starting a second one.
        startMapBootstrapIfNeeded()
    }
    fun getRoomPin(): String? = RelayPrefs.getRoomPin(application)
    fun setRoomPin(pin: String) = RelayPrefs.setRoomPin(application, pin)
    fun setStayBehind(enabled: Boolean) {
        RelayPrefs.setStayBehind(application, enabled)
        // The watch receives the updated configuration right after the preference is written.
        WearConfigSync.push(application)
    }

    fun meshtasticEnabled() = WalkieEngine.meshtasticPrefs.enabled
    fun meshtasticBleEnabled() = WalkieEngine.meshtasticPrefs.bleEnabled
    fun meshtasticLoraFallback() = WalkieEngine.meshtasticPrefs.loraAutoFallback
    fun meshtasticHost() = WalkieEngine.meshtasticPrefs.mqttHost
    fun meshtasticPort() = WalkieEngine.meshtasticPrefs.mqttPort
    fun meshtasticTopic() = WalkieEngine.meshtasticPrefs.mqttTopic
    fun meshtasticSendTopic() = WalkieEngine.meshtasticPrefs.mqttSendTopic
    fun saveMeshtastic(
        host: String,
        port: Int,
        topic: String,
        sendTopic: String,
        enabled: Boolean,
        ble: Boolean = false,
        loraFallback: Boolean = false,
    ) {
        // All fields are written before a single refresh, so the bridge is rebuilt once with the
        // full configuration instead of after each field.
        val meshtasticPrefs = WalkieEngine.meshtasticPrefs
        meshtasticPrefs.mqttHost = host
        meshtasticPrefs.mqttPort = port
        meshtasticPrefs.mqttTopic = topic
        meshtasticPrefs.mqttSendTopic = sendTopic
        meshtasticPrefs.enabled = enabled
        meshtasticPrefs.bleEnabled = ble
        meshtasticPrefs.loraAutoFallback = loraFallback
        WalkieEngine.refreshMeshtasticBridge()
    }

    fun lanSnapshot() = WalkieEngine.lanSnapshot
    fun lanPeers() = WalkieEngine.lanPeers
    fun pathChip() = WalkieEngine.pathChip
    fun probeLanNow() = WalkieEngine.probeLanNow()
    fun refreshLanVenue() = WalkieEngine.refreshLanVenue()
    fun suggestedLanRelayUrl() = WalkieEngine.suggestedLanRelayUrl()
    fun lanDiscoveryEnabled() = WalkieEngine.lanVenuePrefs.discoveryEnabled
    fun setLanDiscovery(enabled: Boolean) {
        WalkieEngine.lanVenuePrefs.discoveryEnabled = enabled
        // The refresh applies the new discovery setting. setMeshForwardVoice and setLanRelayUrl
        // below only store their values.
        WalkieEngine.refreshLanVenue()
    }
    fun meshForwardVoice() = WalkieEngine.lanVenuePrefs.forwardVoiceOnMesh
    fun setMeshForwardVoice(enabled: Boolean) { WalkieEngine.lanVenuePrefs.forwardVoiceOnMesh = enabled }
    fun setLanRelayUrl(url: String) { WalkieEngine.lanVenuePrefs.lanRelayUrl = url }
    fun connectLanPeer(host: String) = WalkieEngine.connectLanPeer(host)
    fun ensureLanVoiceHub() = WalkieEngine.ensureLanVoiceHub()
    fun meshForwardStats() = WalkieEngine.meshForwardStats()

    fun isStayBehind(): Boolean = RelayPrefs.isStayBehind(application)
    fun isMixedTeamMode(): Boolean = RelayPrefs.isMixedTeamMode(application)

    fun setMixedTeamMode(enabled: Boolean) {
        RelayPrefs.setMixedTeamMode(application, enabled)
        // Enabling forces the mesh bridge on, which also connects the relay through setMeshBridge.
        // Disabling the mode leaves the mesh bridge and relay unchanged.
        if (enabled) {
            RelayPrefs.setMeshBridgeEnabled(application, true)
            setMeshBridge(true)
        }
    }

    fun broadcastSos(text: String): Boolean = WalkieEngine.broadcastSos(text)
    fun sendCheckin() = WalkieEngine.sendCheckin()
    fun isCheckinEnabled(): Boolean = WalkieEngine.isCheckinEnabled()
    fun getCheckinMinutes(): Int = WalkieEngine.getCheckinMinutes()
    fun setCheckinEnabled(enabled: Boolean) = WalkieEngine.setCheckinEnabled(enabled)
    fun setCheckinMinutes(minutes: Int) = WalkieEngine.setCheckinMinutes(minutes)

    fun offlineQueueFullBanner() = WalkieEngine.offlineQueueFullBanner
    fun mapAlertPin() = WalkieEngine.mapAlertPin
    fun dismissOfflineQueueFullBanner() = WalkieEngine.dismissOfflineQueueFullBanner()
    fun setRallyPoint(label: String): Boolean = WalkieEngine.setRallyPoint(label)
    fun callRallyAll(label: String): Boolean = WalkieEngine.callRallyAll(label)
    fun openRallyInMaps(lat: Double, lon: Double) = WalkieEngine.openRallyInMaps(lat, lon)

    /** Builds the activity zip in the cache and opens the system share sheet. */
    fun shareActivityReport() {
        viewModelScope.launch(Dispatchers.IO) {
            val app = application
            // Any failure in building, writing or sharing is swallowed by runCatching, so the user
            // sees no error.
            runCatching {
                val zip = WalkieEngine.buildActivityZip()
                // The zip is written under the cache directory, which the FileProvider paths must
                // cover for getUriForFile to accept it.
                val file = File(app.cacheDir, WalkieEngine.activityZipFilename())
                file.writeBytes(zip)
                // The authority is the package name plus .fileprovider and has to match the
                // provider declared for the app; otherwise getUriForFile throws and runCatching
                // hides the failure.
                val uri = FileProvider.getUriForFile(
                    app,
                    app.packageName + ".fileprovider",
                    file
                )
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "Pich2Pich 活動資料")
                    // The read grant lets the receiving app open the content URI. NEW_TASK is
                    // required because the start happens from the application context, not an
                    // activity.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                withContext(Dispatchers.Main) {
                    // The flag is added to the chooser as well, since the chooser intent is the
                    // one actually started.
                    app.startActivity(Intent.createChooser(send, "分享活動報告").apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                }
            }
        }
    }
    fun shareActivityZip() {
        shareActivityReport()
    }
    fun geofenceStatus() = WalkieEngine.geofenceStatus
    fun setGeofenceCenterFromSelf() {
        // Without a location fix, the geofence center is left unchanged.
        val loc = WalkieEngine.selfLocation.value ?: return
        WalkieEngine.setGeofenceCenter(loc.latitude, loc.longitude)
    }
    fun setGeofenceEnabled(enabled: Boolean) = WalkieEngine.setGeofenceEnabled(enabled)
    fun setGeofenceRadius(m: Int) = WalkieEngine.setGeofenceRadius(m)
    fun geofenceRadius(): Int = WalkieEngine.geofencePrefs.radiusMeters
    fun geofenceEnabled(): Boolean = WalkieEngine.geofencePrefs.enabled

    // —— Team message encryption ——
    fun e2eeEnabled(): Boolean = WalkieEngine.e2eePrefs.enabled
    fun e2eeKey(): String = WalkieEngine.e2eePrefs.teamKey
    fun setE2eeEnabled(v: Boolean) = WalkieEngine.setE2eeEnabled(v)
    fun setE2eeKey(k: String) = WalkieEngine.setE2eeKey(k)
    fun generateE2eeKey(): String = WalkieEngine.generateE2eeKey()
    fun e2eeQrPayload(): String = WalkieEngine.e2eeQrPayload()
    fun applyE2eeFromQr(raw: String): Boolean = WalkieEngine.applyE2eeFromQr(raw)

    fun requestE2eeQrScan() {
        // Does nothing until the UI sets a launcher.
        e2eeScanLauncher?.invoke()
    }

    fun medCardQrPayload(): String? = WalkieEngine.medCardQrPayload()

    fun geofenceCenterLat(): Double? = WalkieEngine.geofenceCenterLat()
    fun geofenceCenterLon(): Double? = WalkieEngine.geofenceCenterLon()

    // —— Team role and quiet hours ——
    fun teamRole(): String = WalkieEngine.teamPrefs.teamRole
    fun roleDisplayName(): String = WalkieEngine.teamPrefs.roleDisplayName
    fun setTeamRole(role: String) { WalkieEngine.teamPrefs.teamRole = role }
    fun setRoleDisplayName(name: String) { WalkieEngine.teamPrefs.roleDisplayName = name }
    fun quietHoursEnabled(): Boolean = WalkieEngine.teamPrefs.quietHoursEnabled
    fun quietStartHour(): Int = WalkieEngine.teamPrefs.quietStartHour
    fun quietEndHour(): Int = WalkieEngine.teamPrefs.quietEndHour
    /**
     * The values are stored as given; no range check on the hours happens here.
     */
    fun setQuietHours(enabled: Boolean, start: Int, end: Int) {
        WalkieEngine.teamPrefs.quietHoursEnabled = enabled
        WalkieEngine.teamPrefs.quietStartHour = start
        WalkieEngine.teamPrefs.quietEndHour = end
    }

    fun startSosVoiceCapture() = WalkieEngine.startSosVoiceCapture()
    fun stopAndSaveSosVoice() = WalkieEngine.stopAndSaveSosVoice()

    val sosRecording = WalkieEngine.sosRecording

    companion object { private const val TAG = "MainViewModel" }
}
