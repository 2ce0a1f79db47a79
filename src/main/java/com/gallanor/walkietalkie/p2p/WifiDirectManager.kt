/*
 * Wraps Android's Wi-Fi Direct service to discover peers, join or host a P2P group and tear it
 * down again, exposing peers, connection state and group role/address as StateFlows. `init` must
 * run before anything else, because every operation bails out while the channel is null;
 * `register` then lets the broadcast receiver drive the CONNECTED state and group info from
 * connection-change events. Outgoing actions (`discoverPeers`, `connect`, `createGroup`,
 * `disconnect`) share a few elapsed-realtime timestamps that throttle discovery, space out
 * stale-group cleanup and briefly suppress reconnection after a manual disconnect. Busy failures
 * are retried through single-slot Runnable fields posted on the main looper, which is the same
 * looper the channel callbacks use, so all state changes happen on one thread.
 */
package com.gallanor.walkietalkie.p2p

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.model.WifiPeer
import com.gallanor.walkietalkie.util.DeviceDisplayName

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@SuppressLint("MissingPermission")
class WifiDirectManager(private val context: Context) {

    companion object {
        private const val TAG = "WifiDirectManager"
        /**
         * Failure reason treated as the framework being busy; listeners here answer it with a
         * delayed retry or wait instead of moving to ERROR.
         */
        private const val P2P_BUSY = 2
        private const val BUSY_RETRY_MS = 1200L
        /**
         * `clearStaleGroup` only calls removeGroup once per window this long; `connect` and
         * `discoverPeersAfterCleanup` skip the cleanup entirely while inside it.
         */
        private const val CLEAR_COOLDOWN_MS = 8_000L
        /**
         * Length of the window after `disconnect()` in which a newly formed group is removed
         * rather than reported as CONNECTED.
         */
        private const val MANUAL_DISCONNECT_SUPPRESS_MS = 8_000L
        /**
         * Minimum gap between discovery requests, ignored while CONNECTED.
         */
        private const val DISCOVER_MIN_INTERVAL_MS = 2_500L
        /** Standard Android P2P group gateway when GO address missing from CONNECTION_CHANGED */
        const val GO_IP_FALLBACK = "192.168.49.1"
    }

    /**
     * Null when the device has no Wi-Fi P2P service; every operation then returns early, or just
     * runs its completion callback.
     */
    private val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * Created by `init` on the main looper; until then every manager call is skipped.
     */
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Each retry field holds at most one pending Runnable so repeated busy failures never stack
     * retries; it is cleared when the Runnable runs or is cancelled.
     */
    private var busyDiscoverRetry: Runnable? = null
    private var busyConnectRetry: Runnable? = null
    private var removeGroupRetry: Runnable? = null
    private var pendingDisconnect: Runnable? = null
    /**
     * All three timestamps use `SystemClock.elapsedRealtime`, so wall-clock changes don't affect
     * the cooldowns.
     */
    private var lastClearAtMs = 0L
    private var lastDiscoverAtMs = 0L
    private var suppressGroupFormedUntilMs = 0L

    /**
     * Replaced only when the set of addresses or any name changes, so reordering alone emits
     * nothing.
     */
    private val _peers = MutableStateFlow<List<WifiPeer>>(emptyList())
    val peers: StateFlow<List<WifiPeer>> = _peers.asStateFlow()

    private val _state = MutableStateFlow(ConnectionState.IDLE)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /** (isGroupOwner, groupOwnerAddress) */
    private val _groupInfo = MutableStateFlow<Pair<Boolean, String>?>(null)
    val groupInfo: StateFlow<Pair<Boolean, String>?> = _groupInfo.asStateFlow()

    private fun setState(next: ConnectionState) {
        if (_state.value == next) return
        _state.value = next
    }

    /**
     * Rebuilt on each peers-changed broadcast; `doConnect` can only reach addresses currently
     * present here.
     */
    private val deviceMap = mutableMapOf<String, WifiP2pDevice>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun init() {
        channel = manager?.initialize(context, context.mainLooper, null)
    }

    /**
     * From Android 13 a receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED keeps
     * other apps from delivering these actions to it.
     */
    fun register() {
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        receiver = createReceiver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    fun unregister() {
        // `unregisterReceiver` throws if the receiver is not registered, so calling this twice is
        // tolerated.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        busyDiscoverRetry?.let { mainHandler.removeCallbacks(it) }
        busyConnectRetry?.let { mainHandler.removeCallbacks(it) }
        removeGroupRetry?.let { mainHandler.removeCallbacks(it) }
        busyDiscoverRetry = null
        busyConnectRetry = null
        removeGroupRetry = null
    }

    fun discoverPeers() {
        // Starting discovery mid-connection would disturb the negotiation, so the request is
        // dropped rather than queued.
        if (_state.value == ConnectionState.CONNECTING) {
            Log.d(TAG, "discoverPeers skipped (state=CONNECTING)")
            return
        }
        doDiscoverPeers()
    }

    /**
     * Removes any leftover group before discovering, unless a group is active or a cleanup ran
     * recently; e.g. a cleanup at t=10 000 ms and a call at t=15 000 ms gives 5 000 < 8 000, so
     * discovery starts directly.
     */
    fun discoverPeersAfterCleanup() {
        if (_state.value == ConnectionState.CONNECTED) {
            doDiscoverPeers()
            return
        }
        if (_state.value == ConnectionState.CONNECTING) return

        val now = SystemClock.elapsedRealtime()
        if (now - lastClearAtMs < CLEAR_COOLDOWN_MS) {
            doDiscoverPeers()
            return
        }
        clearStaleGroup(delayMs = 0) { doDiscoverPeers() }
    }

    /**
     * Throttle example: last discovery at 1 000 ms and a call at 2 500 ms gives 1 500 < 2 500, so
     * it is skipped unless CONNECTED. `keepConnected` is captured up front so that late callbacks
     * never downgrade a connected state.
     */
    private fun doDiscoverPeers() {
        val m = manager ?: return
        val c = channel ?: return
        val now = SystemClock.elapsedRealtime()
        if (now - lastDiscoverAtMs < DISCOVER_MIN_INTERVAL_MS &&
            _state.value != ConnectionState.CONNECTED
        ) {
            Log.d(TAG, "discoverPeers throttled")
            return
        }
        lastDiscoverAtMs = now
        val keepConnected = _state.value == ConnectionState.CONNECTED
        // Catches exceptions thrown synchronously by `discoverPeers`, such as a SecurityException
        // when the runtime permission is missing.
        runCatching {
            if (!keepConnected && _state.value != ConnectionState.DISCOVERING) {
                _state.value = ConnectionState.DISCOVERING
            }
            m.discoverPeers(c, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Log.d(TAG, "discoverPeers started (keepConnected=$keepConnected)")
                }
                // Busy drops back to IDLE and retries later; any other reason becomes ERROR unless
                // a group was already connected.
                override fun onFailure(reason: Int) {
                    Log.e(TAG, "discoverPeers failed: $reason")
                    if (reason == P2P_BUSY) {
                        if (!keepConnected && _state.value != ConnectionState.CONNECTED) {
                            _state.value = ConnectionState.IDLE
                        }
                        // Nothing started, so the retry is not held back by the interval throttle.
                        lastDiscoverAtMs = 0L
                        scheduleBusyDiscoverRetry(keepConnected)
                    } else if (!keepConnected) {
                        _state.value = ConnectionState.ERROR
                    }
                }
            })
        }.onFailure {
            Log.e(TAG, "discoverPeers security error", it)
            if (!keepConnected) _state.value = ConnectionState.IDLE
        }
    }

    /**
     * Only one retry is queued at a time. When it runs it gives way to a connection in progress,
     * and it also does nothing if the state has meanwhile become DISCONNECTED or ERROR.
     */
    private fun scheduleBusyDiscoverRetry(keepConnected: Boolean) {
        if (busyDiscoverRetry != null) return
        busyDiscoverRetry = Runnable {
            busyDiscoverRetry = null
            val st = _state.value
            if (st == ConnectionState.CONNECTING) return@Runnable
            if (keepConnected || st == ConnectionState.CONNECTED ||
                st == ConnectionState.DISCOVERING || st == ConnectionState.IDLE
            ) {
                doDiscoverPeers()
            }
        }.also { mainHandler.postDelayed(it, BUSY_RETRY_MS) }
    }

    /**
     * Always asks to become group owner. A stale group is cleared first unless already CONNECTED,
     * where an existing group is extended with another invite, or unless a cleanup ran within the
     * cooldown.
     */
    fun connect(address: String) {
        // A new connection ends the window that ignores groupFormed after a manual disconnect.
        suppressGroupFormedUntilMs = 0L
        if (_state.value == ConnectionState.CONNECTED) {
            doConnect(address, preferGo = true)
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (now - lastClearAtMs < CLEAR_COOLDOWN_MS) {
            doConnect(address, preferGo = true)
        } else {
            clearStaleGroup(delayMs = 0) {
                doConnect(address, preferGo = true)
            }
        }
    }

    /**
     * Pending removeGroup and busy retries are cancelled first so they cannot undo or duplicate
     * this request.
     */
    fun createGroup() {
        suppressGroupFormedUntilMs = 0L
        removeGroupRetry?.let { mainHandler.removeCallbacks(it) }
        removeGroupRetry = null
        busyConnectRetry?.let { mainHandler.removeCallbacks(it) }
        busyConnectRetry = null

        val m = manager ?: return
        val c = channel ?: return

        // Already hosting a group, so creating another is unnecessary.
        if (_state.value == ConnectionState.CONNECTED && _groupInfo.value?.first == true) {
            Log.d(TAG, "createGroup skipped — already group owner")
            return
        }

        // An active or forming group must be removed before a new one can be created; creation
        // follows 600 ms after a successful removal, or 800 ms after a failed one.
        if (_state.value == ConnectionState.CONNECTED || _state.value == ConnectionState.CONNECTING) {
            m.removeGroup(c, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    _groupInfo.value = null
                    setState(ConnectionState.DISCONNECTED)
                    mainHandler.postDelayed({ attemptCreate(m, c) }, 600L)
                }
                override fun onFailure(reason: Int) {
                    Log.d(TAG, "createGroup pre-remove: $reason")
                    mainHandler.postDelayed({ attemptCreate(m, c) }, 800L)
                }
            })
            return
        }
        // With no group active, a stale group is cleared and creation waits at least 400 ms after
        // the removal.
        clearStaleGroup(delayMs = 400L) { attemptCreate(m, c) }
    }

    /**
     * Success only means the request was accepted, so the state is CONNECTING; CONNECTED arrives
     * later from the connection-changed broadcast.
     */
    private fun attemptCreate(m: WifiP2pManager, c: WifiP2pManager.Channel) {
        m.createGroup(c, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Log.d(TAG, "createGroup success (prefer GO)")
                setState(ConnectionState.CONNECTING)
            }
            override fun onFailure(reason: Int) {
                Log.e(TAG, "createGroup failed: $reason")
                // A busy failure re-runs the whole `createGroup`, so the state checks and group
                // removal are repeated before the next attempt.
                if (reason == P2P_BUSY && busyConnectRetry == null) {
                    busyConnectRetry = Runnable {
                        busyConnectRetry = null
                        createGroup()
                    }.also { mainHandler.postDelayed(it, BUSY_RETRY_MS) }
                }
            }
        })
    }

    /**
     * An address missing from `deviceMap` returns silently and leaves the state unchanged.
     */
    private fun doConnect(address: String, preferGo: Boolean = true) {
        val m = manager ?: return
        val c = channel ?: return
        val device = deviceMap[address] ?: return
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            // Uses push-button WPS setup; a group owner intent of 15 is the top of the 0–15 range,
            // the strongest request to be owner.
            wps.setup = WpsInfo.PBC
            if (preferGo) groupOwnerIntent = 15
        }
        // Inviting another peer while already in a group keeps the state CONNECTED.
        if (_state.value != ConnectionState.CONNECTED) {
            setState(ConnectionState.CONNECTING)
        }
        m.connect(c, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Log.d(TAG, "connect/invite invoked addr=$address")
            }
            override fun onFailure(reason: Int) {
                Log.e(TAG, "connect failed: $reason")
                if (reason == P2P_BUSY) {
                    scheduleBusyConnectRetry(address, preferGo)
                } else if (_state.value != ConnectionState.CONNECTED) {
                    setState(ConnectionState.ERROR)
                }
            }
        })
    }

    /**
     * Keeps the state CONNECTING during the 1 200 ms wait so that discovery requests stay blocked
     * until the retry runs.
     */
    private fun scheduleBusyConnectRetry(address: String, preferGo: Boolean) {
        if (busyConnectRetry != null) return
        if (_state.value != ConnectionState.CONNECTED) {
            setState(ConnectionState.CONNECTING)
        }
        busyConnectRetry = Runnable {
            busyConnectRetry = null
            doConnect(address, preferGo)
        }.also { mainHandler.postDelayed(it, BUSY_RETRY_MS) }
    }

    /**
     * `onDone` runs exactly once on every path. It runs immediately when a group is active, after
     * `delayMs` inside the cooldown, after at least 400 ms following a successful removal
     * (`delayMs` 0 becomes 400), and after 1 200 ms following a busy failure.
     */
    private fun clearStaleGroup(delayMs: Long = 0L, onDone: () -> Unit = {}) {
        val st = _state.value
        if (st == ConnectionState.CONNECTED || st == ConnectionState.CONNECTING) {
            onDone(); return
        }
        val now = SystemClock.elapsedRealtime()
        if (now - lastClearAtMs < CLEAR_COOLDOWN_MS) {
            if (delayMs > 0) mainHandler.postDelayed({ onDone() }, delayMs) else onDone()
            return
        }
        // Stamped before the asynchronous removeGroup, so a second call made while it is pending
        // skips straight to its own `onDone`.
        lastClearAtMs = now
        val m = manager ?: run { onDone(); return }
        val c = channel ?: run { onDone(); return }
        m.removeGroup(c, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                _groupInfo.value = null
                val wait = delayMs.coerceAtLeast(400L)
                mainHandler.postDelayed({ onDone() }, wait)
            }
            override fun onFailure(reason: Int) {
                Log.d(TAG, "clearStaleGroup removeGroup: $reason")
                val wait = if (reason == P2P_BUSY) BUSY_RETRY_MS else delayMs
                if (wait > 0) mainHandler.postDelayed({ onDone() }, wait) else onDone()
            }
        })
    }

    /**
     * The state flips to DISCONNECTED at once; the framework teardown (cancelConnect,
     * stopPeerDiscovery, then removeGroup) happens afterwards in the background.
     */
    fun disconnect() {
        cancelPendingDisconnect()
        busyConnectRetry?.let { mainHandler.removeCallbacks(it) }
        busyConnectRetry = null
        removeGroupRetry?.let { mainHandler.removeCallbacks(it) }
        removeGroupRetry = null

        // Ignore groupFormed broadcasts for a short while after a manual disconnect
        suppressGroupFormedUntilMs = SystemClock.elapsedRealtime() + MANUAL_DISCONNECT_SUPPRESS_MS

        setState(ConnectionState.DISCONNECTED)
        _groupInfo.value = null

        val m = manager ?: return
        val c = channel ?: return

        // Best effort; a failure here doesn't stop the teardown
        runCatching {
            m.cancelConnect(c, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {}
                override fun onFailure(reason: Int) {
                    Log.d(TAG, "cancelConnect: $reason")
                }
            })
        }

        // removeGroup is chained into both callbacks so that it only runs after discovery has
        // stopped, whatever the outcome.
        m.stopPeerDiscovery(c, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                tearDownGroup(m, c, attempt = 0)
            }
            override fun onFailure(reason: Int) {
                Log.d(TAG, "stopPeerDiscovery before disconnect: $reason")
                tearDownGroup(m, c, attempt = 0)
            }
        })
    }

    /**
     * Removes the group, retrying a few times while the framework reports busy.
     */
    private fun tearDownGroup(
        m: WifiP2pManager,
        c: WifiP2pManager.Channel,
        attempt: Int
    ) {
        m.removeGroup(c, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Log.d(TAG, "removeGroup ok attempt=$attempt")
                setState(ConnectionState.DISCONNECTED)
                _groupInfo.value = null
            }
            override fun onFailure(reason: Int) {
                Log.e(TAG, "removeGroup failed: $reason attempt=$attempt")
                setState(ConnectionState.DISCONNECTED)
                _groupInfo.value = null
                // Attempts 0 through 4 allow up to five removeGroup calls, 1 200 ms apart; the
                // state is already DISCONNECTED after each failure.
                if (reason == P2P_BUSY && attempt < 4) {
                    removeGroupRetry = Runnable {
                        removeGroupRetry = null
                        tearDownGroup(m, c, attempt + 1)
                    }.also { mainHandler.postDelayed(it, BUSY_RETRY_MS) }
                }
            }
        })
    }

    private fun cancelPendingDisconnect() {
        pendingDisconnect?.let { mainHandler.removeCallbacks(it) }
        pendingDisconnect = null
    }

    /**
     * Debounces a lost group by 4 s. A groupFormed broadcast in the meantime cancels it, and when
     * it fires it only downgrades a state that is still CONNECTED or CONNECTING.
     */
    private fun scheduleDisconnect() {
        cancelPendingDisconnect()
        pendingDisconnect = Runnable {
            if (_state.value == ConnectionState.CONNECTED || _state.value == ConnectionState.CONNECTING) {
                setState(ConnectionState.DISCONNECTED)
                _groupInfo.value = null
            }
            pendingDisconnect = null
        }.also { mainHandler.postDelayed(it, 4_000L) }
    }

    /**
     * Only peer and connection changes are handled; the other two registered actions match no
     * branch and are ignored.
     */
    private fun createReceiver() = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    val m = manager ?: return
                    val c = channel ?: return
                    // `deviceMap` is rebuilt inside the async callback, so a `connect` made before
                    // the callback runs still sees the previous peers.
                    m.requestPeers(c) { peerList: WifiP2pDeviceList ->
                        deviceMap.clear()
                        val list = peerList.deviceList.map { device ->
                            deviceMap[device.deviceAddress] = device
                            WifiPeer(
                                name = DeviceDisplayName.wifiPeer(device.deviceName, device.deviceAddress),
                                address = device.deviceAddress
                            )
                        }
                        val cur = _peers.value
                        // Sets and maps are compared, so the same peers arriving in a different
                        // order do not re-emit; a renamed peer does.
                        val sameIds = cur.map { it.address }.toSet() == list.map { it.address }.toSet()
                        val sameNames = cur.associate { it.address to it.name } ==
                                list.associate { it.address to it.name }
                        if (!sameIds || !sameNames) {
                            _peers.value = list
                        }
                    }
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val m = manager ?: return
                    val c = channel ?: return
                    m.requestConnectionInfo(c) { info: WifiP2pInfo ->
                        if (info.groupFormed) {
                            // A group that forms during the suppression window is torn down, and
                            // the state ends up DISCONNECTED whether the removal succeeds or
                            // fails.
                            if (SystemClock.elapsedRealtime() < suppressGroupFormedUntilMs) {
                                Log.w(TAG, "Ignoring groupFormed during manual disconnect")
                                m.removeGroup(c, object : WifiP2pManager.ActionListener {
                                    override fun onSuccess() {
                                        setState(ConnectionState.DISCONNECTED)
                                        _groupInfo.value = null
                                    }
                                    override fun onFailure(reason: Int) {
                                        Log.d(TAG, "suppress removeGroup: $reason")
                                        setState(ConnectionState.DISCONNECTED)
                                        _groupInfo.value = null
                                    }
                                })
                                return@requestConnectionInfo
                            }
                            // The group is up, so the pending debounced disconnect and any busy
                            // connect retry are obsolete.
                            cancelPendingDisconnect()
                            busyConnectRetry?.let { mainHandler.removeCallbacks(it) }
                            busyConnectRetry = null
                            setState(ConnectionState.CONNECTED)
                            publishGroupInfo(m, c, info, attempt = 0)
                        } else {
                            // Only an active or forming connection is debounced; otherwise the
                            // stale group info is cleared at once.
                            if (_state.value == ConnectionState.CONNECTED ||
                                _state.value == ConnectionState.CONNECTING
                            ) {
                                Log.w(TAG, "P2P group lost (debounced)")
                                scheduleDisconnect()
                            } else {
                                _groupInfo.value = null
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A client that sees a blank owner address re-queries up to 8 times, 400 ms apart (about 3.2
     * s), then uses the fallback gateway. If a re-query reports no group formed, the chain stops
     * without publishing anything; an owner publishes (true, "").
     */
    private fun publishGroupInfo(
        m: WifiP2pManager,
        c: WifiP2pManager.Channel,
        info: WifiP2pInfo,
        attempt: Int
    ) {
        val isOwner = info.isGroupOwner
        // A client may see a blank group owner address; retry, then fall back to the standard GO gateway
        var ownerAddr = info.groupOwnerAddress?.hostAddress.orEmpty()
        if (!isOwner && ownerAddr.isBlank()) {
            if (attempt < 8) {
                mainHandler.postDelayed({
                    m.requestConnectionInfo(c) { again ->
                        if (again.groupFormed) {
                            publishGroupInfo(m, c, again, attempt + 1)
                        }
                    }
                }, 400L)
                return
            }
            ownerAddr = GO_IP_FALLBACK
        }
        val pair = isOwner to if (isOwner) "" else (ownerAddr.ifBlank { GO_IP_FALLBACK })
        if (_groupInfo.value != pair) {
            _groupInfo.value = pair
        }
        Log.d(TAG, "groupInfo owner=$isOwner addr=${pair.second} attempt=$attempt")
    }
}
