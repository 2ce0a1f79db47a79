/*
 * Follows createGroupAndInviteAll through its status texts: creating, owner group formed, member
 * joined, a found phone invited, then ready. A second attempt where no group forms ends with a
 * timeout status after 15 s and clears groupHosting.
 */
package com.gallanor.walkietalkie.core

import androidx.lifecycle.viewModelScope
import com.gallanor.walkietalkie.Peer
import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.p2p.idle
import com.gallanor.walkietalkie.p2p.p2pGroup
import com.gallanor.walkietalkie.p2p.p2pPeers
import com.gallanor.walkietalkie.readyViewModel
import com.gallanor.walkietalkie.stubs.ShadowWifiP2pFramework
import com.gallanor.walkietalkie.waitFor
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupHostTest {
    @Test fun createSearchInviteReadyThenTimeout() {
        val vm = readyViewModel()
        vm.registerWifiReceiver()
        val seen = mutableListOf<String>()
        // Every status emission is recorded, starting from the empty initial value, so the exact
        // sequence can be compared afterwards.
        vm.viewModelScope.launch { vm.groupHostStatus.collect { seen += it } }
        vm.createGroupAndInviteAll(); idle(2_000)
        assertTrue(vm.groupHosting.value)
        assertEquals(ConnectionState.CONNECTING, vm.connectionState.value)
        // The group forms with this phone as owner, a nearby phone is found and its user joins.
        p2pGroup(vm, formed = true, owner = true)
        Peer.join()
        waitFor("member") { WalkieEngine.p2pPeerCount.value == 1 }
        p2pPeers("Pixel Bob" to "aa:bb:cc:00:00:01")
        idle(4_000)
        assertEquals(listOf("", "正在建立群組…", "建立群組中（2s）…", "主機就緒，搜尋附近手機…", "發現 1 台，正在邀請…", "群組語音就緒（2 台可對講）"), seen)
        assertEquals("aa:bb:cc:00:00:01", ShadowWifiP2pFramework.connects.single().deviceAddress)
        // Hosting ends once group voice is ready.
        assertFalse(vm.groupHosting.value)
        // No group forms this time.
        vm.disconnect(); vm.createGroupAndInviteAll(); idle(15_000)
        assertEquals("建群逾時，請再按一次「建立群組並邀請」", vm.groupHostStatus.value)
        assertFalse(vm.groupHosting.value)
    }
}
