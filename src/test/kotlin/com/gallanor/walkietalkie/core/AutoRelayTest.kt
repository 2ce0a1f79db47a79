/*
 * Checks the auto background relay. A group member reports telemetry near this phone's fix, and
 * one Wi-Fi Direct device is found. Turning the feature on then marks it active, enables the mesh
 * bridge and connects to that device once. A failed attempt followed by a tick inside the cooldown
 * does not reconnect. Turning it off resets the counters and the bridge.
 */
package com.gallanor.walkietalkie.core

import com.gallanor.walkietalkie.app
import com.gallanor.walkietalkie.fix
import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.net.RelayPrefs
import com.gallanor.walkietalkie.ownerWithPeer
import com.gallanor.walkietalkie.p2p.idle
import com.gallanor.walkietalkie.p2p.p2pGroup
import com.gallanor.walkietalkie.p2p.p2pPeers
import com.gallanor.walkietalkie.readyViewModel
import com.gallanor.walkietalkie.stubs.ShadowWifiP2pFramework
import com.gallanor.walkietalkie.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoRelayTest {
    @Test fun nearbyPeersTurnBridgeOnAndAutoConnectWithCooldown() {
        val vm = readyViewModel()
        vm.registerWifiReceiver(); idle()
        // One group member reports a position 55 m away, and the framework finds another phone.
        fix(25.0, 121.5)
        val member = ownerWithPeer()
        // 0.0005° of latitude × about 111 km per degree ≈ 55 m north of the fix.
        member.send(member.msg(MsgType.TELEMETRY).copy(latitude = 25.0005, longitude = 121.5))
        waitFor("telemetry") { member.id in vm.peerTelemetry.value }
        p2pPeers("Pixel Bob" to "aa:bb:cc:00:00:01")
        vm.setAutoBackgroundRelay(true); idle(16_000)
        // Two nearby: the telemetry member and the discovered phone.
        assertEquals(true to 2, vm.autoRelayActive.value to vm.autoRelayNearbyCount.value)
        assertTrue(RelayPrefs.isMeshBridgeEnabled(app))
        assertEquals("aa:bb:cc:00:00:01", ShadowWifiP2pFramework.connects.single().deviceAddress)
        // The attempt lapses; the next tick falls inside the 30 s cooldown.
        p2pGroup(vm, formed = false); idle(15_000)
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState.value)
        // Still one connect, because the 15 s idle after the failed attempt stays inside the 30 s
        // cooldown.
        assertEquals(1, ShadowWifiP2pFramework.connects.size)
        vm.setAutoBackgroundRelay(false)
        assertEquals(false to 0, vm.autoRelayActive.value to vm.autoRelayNearbyCount.value)
        assertFalse(RelayPrefs.isMeshBridgeEnabled(app))
    }
}
