/*
 * Estimates the signal strength in dBm of a Wi‑Fi Direct link by asking a chain of sources in a
 * fixed order and returning the first plausible value. read first checks the current Wi‑Fi
 * connection info. Only when the caller reports a P2P link does it go on to network capabilities
 * of a p2p interface, scan results matching the peer MAC, the strongest DIRECT/P2P scan entry, and
 * the kernel table /proc/net/wireless. A helper that has no usable value returns null, which hands
 * control to the next source, and isValidRssi is the shared filter; nothing is kept between calls.
 */
package com.gallanor.walkietalkie.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Best-effort RSSI on the Wi‑Fi Direct link, tried from several sources in turn.
 */
object WifiLinkRssi {

    private const val TAG = "WifiLinkRssi"

    /** Returned when Wi‑Fi Direct is connected but no source yields a real dBm. */
    const val CONNECTED_FALLBACK_RSSI = -58

    /**
     * Returns null only when there is no WifiManager, or when p2pConnected is false and
     * connectionInfo gives nothing usable. With p2pConnected true it never returns null, ending at
     * CONNECTED_FALLBACK_RSSI.
     */
    fun read(
        context: Context,
        p2pConnected: Boolean = false,
        peerMac: String? = null
    ): Int? {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null

        runCatching { wm.connectionInfo }.getOrNull()?.let { info ->
            readFromWifiInfo(info, p2pConnected)?.let { rssi ->
                Log.d(
                    TAG,
                    "rssi=$rssi ssid=${info.ssid} networkId=${info.networkId} source=connectionInfo"
                )
                return rssi
            }
        }

        // Without a P2P link the other sources are not tried, since they would describe a link
        // that is not up.
        if (!p2pConnected) return null

        readFromNetworkCapabilities(context)?.let { rssi ->
            Log.d(TAG, "rssi=$rssi source=networkCapabilities")
            return rssi
        }
        readPeerScanRssi(wm, peerMac)?.let { rssi ->
            Log.d(TAG, "rssi=$rssi source=peerScan mac=$peerMac")
            return rssi
        }
        readDirectScanRssi(wm)?.let { rssi ->
            Log.d(TAG, "rssi=$rssi source=directScan")
            return rssi
        }
        readFromProcWireless()?.let { rssi ->
            Log.d(TAG, "rssi=$rssi source=procWireless")
            return rssi
        }

        // Requests a fresh scan for the scan-based sources to see on a later call; the result is
        // ignored, and the fallback is returned either way.
        runCatching { @Suppress("DEPRECATION") wm.startScan() }

        Log.d(
            TAG,
            "rssi=$CONNECTED_FALLBACK_RSSI source=connectedFallback peerMac=$peerMac"
        )
        return CONNECTED_FALLBACK_RSSI
    }

    private fun readFromWifiInfo(info: WifiInfo, p2pConnected: Boolean): Int? {
        val rssi = info.rssi
        if (!isValidRssi(rssi)) return null
        // A networkId other than -1 means a configured network, so its RSSI is taken as is.
        if (info.networkId != -1) return rssi
        // With a P2P connection, networkId -1 is still accepted.
        if (p2pConnected) return rssi
        // Quotes are stripped and case is folded, so "\"Direct-xy\"" becomes DIRECT-XY and matches
        // below.
        val ssid = info.ssid?.trim('"')?.uppercase() ?: return null
        if (ssid.contains("DIRECT") || ssid.contains("P2P") || ssid.contains("WIFI_P2P")) {
            return rssi
        }
        return null
    }

    private fun readFromNetworkCapabilities(context: Context): Int? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        for (network in cm.allNetworks) {
            val props = cm.getLinkProperties(network) ?: continue
            val iface = props.interfaceName ?: continue
            if (!iface.contains("p2p", ignoreCase = true)) continue
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
            // signalStrength on NetworkCapabilities exists only from Android Q, so older devices
            // skip every network here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) continue
            val dbm = caps.signalStrength
            if (dbm in -100..-20) return dbm
        }
        return null
    }

    private fun readPeerScanRssi(wm: WifiManager, peerMac: String?): Int? {
        if (peerMac.isNullOrBlank()) return null
        val results = runCatching { wm.scanResults }.getOrNull() ?: return null
        // The first scan entry whose BSSID equals the peer MAC, ignoring case, is used.
        val hit = results.firstOrNull { it.BSSID.equals(peerMac, ignoreCase = true) }
            ?: return null
        val level = hit.level
        return if (isValidRssi(level)) level else null
    }

    private fun readDirectScanRssi(wm: WifiManager): Int? {
        val results = runCatching { wm.scanResults }.getOrNull() ?: return null
        val hit = results
            .filter { it.SSID.contains("DIRECT", ignoreCase = true) ||
                    it.SSID.contains("P2P", ignoreCase = true) }
            .maxByOrNull { it.level }
            ?: return null
        val level = hit.level
        return if (isValidRssi(level)) level else null
    }

    private fun readFromProcWireless(): Int? {
        val lines = runCatching { File("/proc/net/wireless").readLines() }.getOrNull() ?: return null
        // The first two lines of this table are headers.
        for (line in lines.drop(2)) {
            if (!line.contains("p2p")) continue
            // A line such as "p2p0: 0000 45. -60." splits into interface, status, link 45 and
            // level -60.
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size < 4) continue
            // parts[1] is the hex status; the link column (parts[2]) and the level end in "." as the
            // kernel writes them. An unparsable or zero link means no usable link on that interface.
            val link = parts[2].trimEnd('.').toIntOrNull() ?: 0
            if (link == 0) continue
            var level = parts[3].trimEnd('.').toIntOrNull() ?: continue
            if (level >= 0) {
                // Non-negative values are treated as a 1..100 quality and mapped to dBm.
                if (level in 1..100) level = level / 2 - 100 else continue
            }
            if (isValidRssi(level)) return level
        }
        return null
    }

    // -127 marks an invalid RSSI.
    private fun isValidRssi(rssi: Int): Boolean =
        rssi < 0 && rssi != -127
}
