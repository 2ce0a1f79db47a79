/*
 * Tracks other devices on the local network along two independent paths: a UDP beacon sent every
 * three seconds to a fixed port, and DNS-SD registration and discovery through NsdManager. Both
 * paths end in upsertPeer, which records the peer in a concurrent map keyed by device id and
 * publishes a list sorted by name through the discovered StateFlow. start() takes a Wi-Fi
 * multicast lock, starts the receive and send threads and starts NSD, and stop() undoes each of
 * these. Entries not seen for more than twelve seconds are pruned whenever the list is rebuilt,
 * including on every two-second receive timeout.
 */
package com.gallanor.walkietalkie.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Minimal LAN presence: UDP broadcast beacons plus NSD (DNS-SD) advertising and discovery.
 */
class LanPeerDiscovery(
    private val context: Context,
    internal val selfId: String,
    private val selfName: () -> String,
    private val selfDial: () -> String,
) {
    private val app = context.applicationContext
    /** Replaced by stop(), so loops still finishing a pass from an earlier start() stay stopped. */
    @Volatile private var running = AtomicBoolean(false)
    /**
     * Written from the receive thread and from NSD resolve callbacks. A repeat sighting of the
     * same id replaces the entry, so host, name and dial code follow the latest sighting.
     */
    private val peers = ConcurrentHashMap<String, LanDiscoveredPeer>()
    /**
     * Rebuilt only in refreshList, so collectors of discovered always get a pruned list sorted by
     * name, ignoring case.
     */
    private val _peers = MutableStateFlow<List<LanDiscoveredPeer>>(emptyList())
    val discovered: StateFlow<List<LanDiscoveredPeer>> = _peers.asStateFlow()

    private var multicastLock: WifiManager.MulticastLock? = null
    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /**
     * Stays null until the first upsert or refresh. After that it is true while any peer is known
     * and false once pruning empties the map.
     */
    @Volatile
    private var peerInterworkOk: Boolean? = null

    fun peerInterworkOk(): Boolean? = peerInterworkOk

    fun start() {
        // Each thread gets this exact flag instance. stop() clears it and swaps in a new one, so
        // old threads exit while a later start() can succeed.
        val run = running
        // A second start() while running is a no-op.
        if (!run.compareAndSet(false, true)) return
        acquireMulticastLock()
        thread(name = "lan-udp-rx", isDaemon = true) { rxLoop(run) }
        thread(name = "lan-udp-tx", isDaemon = true) { txLoop(run) }
        startNsd()
    }

    fun stop() {
        // Running loops notice this only on their next check: the sender after up to three seconds
        // of sleep, the receiver after up to two seconds of socket timeout.
        running.set(false)
        running = AtomicBoolean(false)
        stopNsd()
        releaseMulticastLock()
    }

    private fun acquireMulticastLock() {
        runCatching {
            val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Not reference counted, so the single release() in releaseMulticastLock frees it. If
            // acquiring fails, the failure is only logged and discovery goes on without the lock.
            multicastLock = wm.createMulticastLock("pich2pich-lan").apply {
                setReferenceCounted(false)
                acquire()
            }
        }.onFailure {
            Log.d(TAG, "multicast lock: ${it.message}")
        }
    }

    private fun releaseMulticastLock() {
        runCatching { multicastLock?.release() }
        multicastLock = null
    }

    private fun startNsd() {
        val m = app.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        nsdManager = m

        val advertisedId = selfId
        val advertisedDial = sanitize(selfDial())
        // The same name is compared in onServiceFound, so this device skips its own advertisement.
        val serviceName = "pich-${advertisedId.take(8)}"

        val info = NsdServiceInfo().apply {
            this.serviceName = serviceName
            serviceType = NSD_TYPE
            port = PORT
            // Keep TXT attrs compact.
            setAttribute("id", advertisedId.take(32))
            setAttribute("nm", sanitize(selfName()).take(24))
            setAttribute("dial", advertisedDial.take(12))
        }

        val reg = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "nsd registered ${serviceInfo.serviceName}")
            }
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.d(TAG, "nsd register fail $errorCode")
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        }
        registrationListener = reg
        runCatching { m.registerService(info, NsdManager.PROTOCOL_DNS_SD, reg) }

        val disc = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.d(TAG, "nsd discover start fail $errorCode")
            }
            override fun onServiceFound(service: NsdServiceInfo) {
                // Accepts the exact type, or any reported type containing pich2pich, so
                // differently formatted type strings still resolve.
                if (service.serviceType != NSD_TYPE && !service.serviceType.contains("pich2pich")) return
                if (service.serviceName == serviceName) return
                runCatching {
                    m.resolveService(service, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            val a = serviceInfo.attributes ?: emptyMap()
                            // Falls back to the service name when the id attribute is missing, and
                            // filters out this device's own id.
                            val id = attr(a, "id").ifBlank { serviceInfo.serviceName }
                            if (id == advertisedId) return
                            // Peers whose host did not resolve are dropped.
                            val host = serviceInfo.host?.hostAddress ?: return
                            val name = attr(a, "nm").ifBlank { serviceInfo.serviceName }
                            val dial = attr(a, "dial")
                            upsertPeer(id, name, host, dial)
                        }
                    })
                }
            }
            override fun onServiceLost(service: NsdServiceInfo) = Unit
            override fun onDiscoveryStarted(regType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        discoveryListener = disc
        runCatching { m.discoverServices(NSD_TYPE, NsdManager.PROTOCOL_DNS_SD, disc) }
    }

    private fun stopNsd() {
        val m = nsdManager ?: return
        discoveryListener?.let { runCatching { m.stopServiceDiscovery(it) } }
        registrationListener?.let { runCatching { m.unregisterService(it) } }
        discoveryListener = null
        registrationListener = null
        nsdManager = null
    }

    private fun txLoop(running: AtomicBoolean) {
        while (running.get()) {
            runCatching {
                // Beacon layout is PICH2PICH|v1|id|name|dial. sanitize turns pipes in name and
                // dial into spaces, so "Ann|B" goes out as "Ann B" and the fields stay aligned.
                // Name and dial are read again on each pass.
                val msg = "PICH2PICH|v1|$selfId|${sanitize(selfName())}|${sanitize(selfDial())}"
                val data = msg.toByteArray(Charsets.UTF_8)
                // A fresh socket is used for each beacon. A failed send is logged, and the loop
                // still sleeps before the next try.
                DatagramSocket().use { sock ->
                    sock.broadcast = true
                    // -Dpich.lan.beacon points the beacons at one host (tests and runs: 127.0.0.1).
                    val addr = InetAddress.getByName(System.getProperty("pich.lan.beacon", "255.255.255.255"))
                    val pkt = DatagramPacket(data, data.size, addr, PORT)
                    sock.send(pkt)
                }
            }.onFailure {
                Log.d(TAG, "beacon tx: ${it.message}")
            }
            Thread.sleep(3_000)
        }
    }

    private fun rxLoop(running: AtomicBoolean) {
        // One 512-byte buffer is reused for every packet, so a longer datagram arrives cut to 512
        // bytes.
        val buf = ByteArray(512)
        while (running.get()) {
            runCatching {
                // Address reuse lets the bind to PORT coexist with other sockets. If the bind or
                // socket fails, the loop waits 1.5 seconds and rebuilds the socket while still
                // running.
                DatagramSocket(null).use { sock ->
                    sock.reuseAddress = true
                    sock.bind(InetSocketAddress(PORT))
                    // The timeout lets the inner loop re-check running and prune stale peers even
                    // when no packets arrive.
                    sock.soTimeout = 2_000
                    while (running.get()) {
                        try {
                            val pkt = DatagramPacket(buf, buf.size)
                            sock.receive(pkt)
                            val s = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                            val host = pkt.address.hostAddress ?: continue
                            handlePacket(s, host)
                        } catch (_: SocketTimeoutException) {
                            refreshList() // prune stale
                        }
                    }
                }
            }.onFailure {
                Log.d(TAG, "beacon rx: ${it.message}")
                Thread.sleep(1_500)
            }
        }
    }

    private fun handlePacket(raw: String, host: String) {
        // Minimal validation.
        val parts = raw.trim().split('|')
        // Needs at least four fields, and the dial field is optional. For example,
        // "PICH2PICH|v1|abc|Ann" gives name Ann and an empty dial; a blank name becomes "peer".
        if (parts.size < 4) return
        if (parts[0] != "PICH2PICH" || parts[1] != "v1") return
        val id = parts[2]
        if (id == selfId || id.isBlank()) return
        val name = parts.getOrElse(3) { "peer" }.ifBlank { "peer" }
        val dial = parts.getOrElse(4) { "" }
        upsertPeer(id, name, host, dial)
    }

    fun refreshList() {
        val now = System.currentTimeMillis()
        // A peer last seen at 10,000 ms is kept at 22,000 and removed at 22,001.
        peers.entries.removeIf { now - it.value.lastSeenMs > STALE_MS }
        _peers.value = peers.values.sortedBy { it.name.lowercase() }
        peerInterworkOk = peers.isNotEmpty()
    }

    private fun upsertPeer(id: String, name: String, host: String, dial: String) {
        peers[id] = LanDiscoveredPeer(
            deviceId = id,
            name = name,
            host = host,
            dialCode = dial,
            lastSeenMs = System.currentTimeMillis(),
        )
        peerInterworkOk = true
        refreshList()
    }

    /**
     * A missing key yields an empty string, which the ifBlank fallbacks in onServiceResolved then
     * replace.
     */
    private fun attr(map: Map<String, ByteArray>, key: String): String =
        map[key]?.let { String(it, Charsets.UTF_8) }.orEmpty()

    /**
     * Caps at 32 characters; the NSD attributes are cut further to 24 for name and 12 for dial.
     */
    private fun sanitize(s: String): String =
        s.replace('|', ' ').take(32)

    companion object {
        private const val TAG = "LanPeerDiscovery"
        // Shared by beacon send, beacon receive and the advertised NSD port.
        const val PORT = 18988
        const val NSD_TYPE = "_pich2pich._udp."
        private const val STALE_MS = 12_000L
    }
}
