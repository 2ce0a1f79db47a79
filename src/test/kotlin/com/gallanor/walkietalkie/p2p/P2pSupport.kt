package com.gallanor.walkietalkie.p2p

import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.app
import com.gallanor.walkietalkie.stubs.ShadowWifiP2pFramework
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper (the view model's coroutines and the P2P callbacks) for [ms] of its clock. */
fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** The framework found these devices (name to address) and broadcasts WIFI_P2P_PEERS_CHANGED_ACTION. */
fun p2pPeers(vararg devices: Pair<String, String>) {
    ShadowWifiP2pFramework.peers.apply { clear(); devices.forEach { (n, a) -> add(WifiP2pDevice().apply { deviceName = n; deviceAddress = a }) } }
    app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)); idle()
}

/** The framework's group formed or lost (WIFI_P2P_CONNECTION_CHANGED_ACTION); its owner is 127.0.0.1. */
fun p2pGroup(vm: MainViewModel, formed: Boolean, owner: Boolean = false) {
    shadowOf(app.getSystemService(WifiP2pManager::class.java)).setConnectionInfo(ReflectionHelpers.getField(vm.wifi, "channel"),
        WifiP2pInfo().apply { groupFormed = formed; isGroupOwner = owner; groupOwnerAddress = InetAddress.getByName("127.0.0.1") })
    app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)); idle()
}
