// Stand-in for the Wi-Fi P2P framework service, which these machines lack: Robolectric's
// ShadowWifiP2pManager leaves discoverPeers, requestPeers, stopPeerDiscovery and cancelConnect to the
// real manager, which fails on its missing service channel. Here they answer on the main looper,
// requestPeers with [peers] (what a discovery found), and every connect/invite is kept in [connects].
// While [busyDiscoveries] is above 0, a discovery is answered BUSY, as a framework busy elsewhere does.
// Groups and connection info stay Robolectric's (ShadowWifiP2pManager.setConnectionInfo).
package com.gallanor.walkietalkie.stubs

import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class ShadowWifiP2pFramework : ShadowWifiP2pManager() {
    companion object {
        @JvmField val peers = ArrayList<WifiP2pDevice>()
        @JvmField val connects = ArrayList<WifiP2pConfig>()
        @JvmField var busyDiscoveries = 0
    }

    private fun ok(l: WifiP2pManager.ActionListener?) { Handler(Looper.getMainLooper()).post { l?.onSuccess() } }

    @Implementation
    protected fun discoverPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) {
        if (busyDiscoveries == 0) return ok(l)
        busyDiscoveries--
        Handler(Looper.getMainLooper()).post { l?.onFailure(WifiP2pManager.BUSY) }
    }

    @Implementation
    protected fun stopPeerDiscovery(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)

    @Implementation
    protected fun cancelConnect(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = ok(l)

    @Implementation
    protected fun requestPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.PeerListListener) {
        val list = WifiP2pDeviceList(ArrayList(peers))
        Handler(Looper.getMainLooper()).post { l.onPeersAvailable(list) }
    }

    @Implementation
    override fun connect(c: WifiP2pManager.Channel, config: WifiP2pConfig, l: WifiP2pManager.ActionListener?) {
        connects.add(config)
        super.connect(c, config, l)
    }
}
