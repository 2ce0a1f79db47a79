/*
 * Runs a check every 15 seconds that counts the peers near this device and turns a relay mode on
 * or off from that count. A telemetry peer counts when its known position is within 200 m. A
 * discovered peer counts unless the link is both CONNECTED and TCP-connected, and it may trigger a
 * rate-limited connection attempt. Turning the mode on saves the user's mesh-bridge setting and
 * forces the bridge on. Turning it off, after a minute with no nearby peers or when the feature is
 * disabled, restores that setting.
 */
package com.gallanor.walkietalkie.core

import android.content.Context
import android.location.Location
import android.util.Log
import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.model.PeerLocation
import com.gallanor.walkietalkie.net.RelayPrefs
import com.gallanor.walkietalkie.util.DistanceEstimate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AutoRelayController(
    private val scope: CoroutineScope,
    private val context: Context,
    private val callbacks: Callbacks
) {
    interface Callbacks {
        fun selfLocation(): Location?
        fun telemetryPeers(): Map<String, PeerLocation>
        fun connectionState(): ConnectionState
        fun isTcpConnected(): Boolean
        fun discoveredPeers(): List<DiscoveredPeer>
        fun discoverPeers()
        fun ensureStandbyService()
        fun connectTo(address: String)
        fun createGroup()
        fun ensureMeshBridge()
        fun onAutoRelayActive(active: Boolean, nearbyCount: Int)
    }

    data class DiscoveredPeer(val name: String, val address: String)

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    private val _nearbyCount = MutableStateFlow(0)
    val nearbyCount: StateFlow<Int> = _nearbyCount.asStateFlow()

    private var loopJob: Job? = null
    private var lastAutoConnectAt = 0L
    private var lastNearbyAt = 0L

    fun start() {
        // Calling start() again while the loop is running does nothing, so only one loop ticks at
        // a time.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                tick()
                delay(TICK_MS)
            }
        }
    }

    fun stop() {
        loopJob?.cancel()
        loopJob = null
        // Deactivating here restores the saved mesh-bridge setting, even though no further tick
        // will run.
        deactivateAutoRelay()
    }

    fun onManualDisconnect() {
        RelayPrefs.setAutoRelayPauseUntil(context, System.currentTimeMillis() + MANUAL_PAUSE_MS)
    }

    private fun tick() {
        if (!RelayPrefs.isAutoBackgroundRelayEnabled(context)) {
            if (_active.value) deactivateAutoRelay()
            return
        }
        // While paused, the tick leaves the active flag, the count and the bridge setting as they
        // were.
        if (System.currentTimeMillis() < RelayPrefs.getAutoRelayPauseUntil(context)) return

        val self = callbacks.selfLocation()
        val peers = callbacks.telemetryPeers()
        val discovered = callbacks.discoveredPeers()
        val tcpConnected = callbacks.isTcpConnected()
        val state = callbacks.connectionState()
        val nearby = mutableSetOf<String>()

        // A peer is skipped when its position or our own location is unknown. Telemetry ids and
        // discovered addresses go into one set, so only identical strings collapse into one entry.
        for ((id, loc) in peers) {
            val d = peerDistanceM(self, loc)
            if (d != null && d <= RELAY_RADIUS_M) {
                nearby.add(id)
            }
        }

        for (peer in discovered) {
            // With TCP connected, discovered peers are neither added nor retried.
            if (state == ConnectionState.CONNECTED && tcpConnected) continue
            nearby.add(peer.address)
            maybeAutoConnect(peer, state)
        }

        val count = nearby.size
        _nearbyCount.value = count
        // This reports the active flag as it was before this tick's change. A transition reports
        // again from activateAutoRelay or deactivateAutoRelay.
        callbacks.onAutoRelayActive(_active.value, count)
        if (count > 0) {
            lastNearbyAt = System.currentTimeMillis()
            activateAutoRelay()
        } else if (System.currentTimeMillis() - lastNearbyAt > IDLE_OFF_MS) {
            deactivateAutoRelay()
        }
    }

    private fun peerDistanceM(self: Location?, peer: PeerLocation): Float? {
        if (self == null || peer.latitude == null || peer.longitude == null) return null
        return DistanceEstimate.metersBetween(
            self.latitude, self.longitude, peer.latitude, peer.longitude
        )
    }

    private fun maybeAutoConnect(peer: DiscoveredPeer, connState: ConnectionState) {
        if (connState == ConnectionState.CONNECTING) return
        if (connState == ConnectionState.CONNECTED) return
        val now = System.currentTimeMillis()
        // All peers share one cooldown. Within one tick only the first eligible peer is tried, and
        // the next attempt waits until at least the second following tick.
        if (now - lastAutoConnectAt < CONNECT_COOLDOWN_MS) return
        lastAutoConnectAt = now
        callbacks.ensureStandbyService()
        callbacks.discoverPeers()
        callbacks.connectTo(peer.address)
        Log.d(TAG, "auto-connect → ${peer.name} (${peer.address}) state=$connState")
    }

    private fun activateAutoRelay() {
        if (_active.value) return
        _active.value = true
        // The setting is saved only on the off-to-on transition, so the stored user choice is not
        // overwritten with the forced true value.
        RelayPrefs.setMeshBridgeUserPref(context, RelayPrefs.isMeshBridgeEnabled(context))
        RelayPrefs.setMeshBridgeEnabled(context, true)
        callbacks.ensureMeshBridge()
        callbacks.ensureStandbyService()
        callbacks.onAutoRelayActive(true, _nearbyCount.value)
        Log.d(TAG, "auto relay activated")
    }

    private fun deactivateAutoRelay() {
        if (!_active.value) return
        _active.value = false
        RelayPrefs.setMeshBridgeEnabled(context, RelayPrefs.getMeshBridgeUserPref(context))
        callbacks.onAutoRelayActive(false, 0)
        Log.d(TAG, "auto relay deactivated")
    }

    companion object {
        private const val TAG = "AutoRelayController"
        private const val TICK_MS = 15_000L
        const val RELAY_RADIUS_M = 200f
        private const val CONNECT_COOLDOWN_MS = 30_000L
        private const val IDLE_OFF_MS = 60_000L
        /** After a manual disconnect, auto-relay pauses for five minutes. */
        private const val MANUAL_PAUSE_MS = 5 * 60_000L
    }
}
