/*
 * Walks a MainViewModel through Wi-Fi Direct on Robolectric, with ShadowWifiP2pFramework and the
 * p2pPeers and p2pGroup broadcasts playing the framework, advancing the main looper's clock for
 * each timed step. It covers discovery with a busy retry, the peer list, an invite, joining and
 * losing a group as client and as owner, a late group broadcast after disconnect, periodic
 * rediscovery and the preparation message when Wi-Fi, location and permissions are missing. Each
 * step depends on the state left by the one before, so the order of calls matters.
 */
package com.gallanor.walkietalkie.p2p

import android.location.LocationManager
import android.net.wifi.WifiManager
import android.provider.Settings
import com.gallanor.walkietalkie.app
import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.model.WifiPeer
import com.gallanor.walkietalkie.readyViewModel
import com.gallanor.walkietalkie.stubs.ShadowWifiP2pFramework
import com.gallanor.walkietalkie.util.WifiDirectPrepHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiDirectTest {
    @Test fun discoverInviteFollowGroupDisconnectAndPrepare() {
        val vm = readyViewModel()
        idle(3_000) // past the 2.5 s discovery throttle, which counts from the clock's 0 (boot)
        // The next discovery request fails as busy exactly once.
        ShadowWifiP2pFramework.busyDiscoveries = 1
        vm.registerWifiReceiver()
        assertEquals(ConnectionState.DISCOVERING, vm.connectionState.value)
        // A busy framework fails the first discovery; the retry 1.2 s later starts it.
        idle(1_300)
        assertEquals(ConnectionState.DISCOVERING, vm.connectionState.value)
        p2pPeers("Pixel Bob" to "aa:bb:cc:00:00:01", "" to "aa:bb:cc:00:00:02")
        // A device with an empty name is listed under its address.
        assertEquals(listOf(WifiPeer("Pixel Bob", "aa:bb:cc:00:00:01"), WifiPeer("aa:bb:cc:00:00:02", "aa:bb:cc:00:00:02")), vm.peers.value)
        vm.connectTo("aa:bb:cc:00:00:01"); idle(500)
        assertEquals(ConnectionState.CONNECTING, vm.connectionState.value)
        // 15 is the top of the Android group owner intent range, the strongest wish to become
        // group owner.
        assertEquals(15, ShadowWifiP2pFramework.connects.single { it.deviceAddress == "aa:bb:cc:00:00:01" }.groupOwnerIntent)
        p2pGroup(vm, formed = true)
        // As a client, groupInfo holds false (not owner) and the owner's address.
        assertEquals(ConnectionState.CONNECTED to (false to "127.0.0.1"), vm.connectionState.value to vm.groupInfo.value)
        // A lost group drops the state after its 4 s debounce.
        p2pGroup(vm, formed = false); idle(4_000)
        assertEquals(ConnectionState.DISCONNECTED to null, vm.connectionState.value to vm.groupInfo.value)
        p2pGroup(vm, formed = true, owner = true)
        // As owner, the address string in groupInfo is empty.
        assertEquals(ConnectionState.CONNECTED to (true to ""), vm.connectionState.value to vm.groupInfo.value)
        // A late group broadcast right after disconnect is answered by removing the group again.
        vm.disconnect(); p2pGroup(vm, formed = true, owner = true)
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState.value)
        assertNull(vm.groupInfo.value)
        // Inviting again at once is followed as usual.
        vm.connectTo("aa:bb:cc:00:00:01"); idle(1_000); p2pGroup(vm, formed = true)
        assertEquals(ConnectionState.CONNECTED, vm.connectionState.value)
        vm.disconnect()
        idle(45_000)
        // 45 s after a disconnect the view model is discovering again without being asked.
        assertEquals("periodic discovery", ConnectionState.DISCOVERING, vm.connectionState.value)

        app.getSystemService(WifiManager::class.java)!!.isWifiEnabled = false
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        vm.wifiPrepAction = { WifiDirectPrepHelper.startAction(app, it) }
        vm.setOfflineMode(true)
        // Wi-Fi off, location off and missing app permissions all appear in one message, and it
        // notes that settings were opened.
        assertEquals("尚須：Wi‑Fi 未開啟、定位總開關未開、App 權限未齊（麥克風／定位／附近裝置）（已嘗試開啟系統設定）", vm.wifiPrepMessage.value)
        // The prep action opened three settings screens; a set ignores their order.
        assertEquals(setOf(Settings.Panel.ACTION_WIFI, Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
            List(3) { shadowOf(app).nextStartedActivity.action }.toSet())
    }
}
