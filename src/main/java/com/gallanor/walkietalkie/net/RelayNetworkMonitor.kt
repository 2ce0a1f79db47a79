/*
 * Watches Android connectivity and calls onInternetAvailable when a Wi-Fi, cellular or Ethernet
 * network with internet becomes available, or when a network first reports validated. start
 * registers the callback and also checks the current active network right away. stop unregisters
 * the callback. The validated set is cleared for a network when it is lost, so validation after a
 * reconnect reports again. One network can trigger the callback twice, once on availability and
 * once on validation.
 */
package com.gallanor.walkietalkie.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.Collections

/**
 * Calls [onInternetAvailable] when a network with internet access appears.
 */
class RelayNetworkMonitor(
        context: Context,
        private val onInternetAvailable: () -> Unit
) {
    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var registered = false
    /** Networks already reported as validated, so later capability updates don't repeat it. */
    private val validated = Collections.synchronizedSet(HashSet<Network>())

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Here the transport filter in hasInternet applies. onCapabilitiesChanged reports any
            // network that becomes validated, whatever its transport.
            if (hasInternet(network)) onInternetAvailable()
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && validated.add(network)) {
                onInternetAvailable()
            }
        }

        override fun onLost(network: Network) {
            validated.remove(network)
        }
    }

    fun start() {
        // This guard keeps start idempotent, because ConnectivityManager rejects registering the
        // same callback object twice.
        if (registered) return
        registered = true
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(req, callback)
        if (hasInternet(cm.activeNetwork)) onInternetAvailable()
    }

    fun stop() {
        if (!registered) return
        registered = false
        // Any unregister failure is swallowed, and the flag is already cleared.
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    private fun hasInternet(network: Network?): Boolean {
        if (network == null) return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Needs INTERNET plus one of the three transports listed here, so a Bluetooth-only network
        // returns false.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }
}
