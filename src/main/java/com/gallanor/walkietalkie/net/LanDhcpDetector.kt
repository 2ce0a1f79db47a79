/*
 * Builds a picture of the device's local network link, then probes it for reachable hosts and a
 * relay port. snapshot reads Wi‑Fi DHCP data and named interface addresses, classifies the link as
 * hotspot host, USB tether, DHCP client or unknown, and fills in the local IP, gateway, prefix
 * length and a private-LAN flag. probeGateway takes that snapshot and returns a copy with probe
 * results and a relay host, which suggestedLanRelayUrl turns into host:port, so the calls must run
 * in that order. Every address check goes through isPrivate, which accepts only dotted IPv4 in
 * 10/8, 172.16/12 and 192.168/16.
 */
package com.gallanor.walkietalkie.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.gallanor.walkietalkie.core.WalkieEngine.LAN_HUB_PORT
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URI
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object LanDhcpDetector {

    /**
     * Shared by every probeGateway call; two tasks are submitted per candidate host, so the
     * web-port check and the relay-port check run at the same time.
     */
    private val probePool = Executors.newCachedThreadPool()

    fun snapshot(context: Context): LanDhcpSnapshot {
        val ctx = context.applicationContext
        val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Both reads are wrapped so that a thrown exception becomes null and the method falls back
        // to interface addresses instead of failing.
        val wifiInfo: WifiInfo? = runCatching { wm.connectionInfo }.getOrNull()
        val dhcpInfo = runCatching { wm.dhcpInfo }.getOrNull()

        // 手機熱點做 AP：無 wlan0 客戶 IP；swlan0 為主，另掃 wlan1。
        val hotspotHost = ifaceIpv4("swlan0") ?: ifaceIpv4("") ?: ifaceIpv4("wlan1")
        val tether = ifaceIpv4("rndis0") ?: ifaceIpv4("usb0")
        // DhcpInfo stores the address as an int, and zero means there is no lease, so the wlan0
        // address is used instead.
        val dhcpClientIp = dhcpInfo?.takeIf { it.ipAddress != 0 }?.let { intToIp(it.ipAddress) }
            ?: ifaceIpv4("wlan0")

        val kind = when {
            hotspotHost != null && dhcpClientIp == null -> LanLinkKind.HOTSPOT_HOST
            // 同時存在熱點與 wlan0 位址：Wi‑Fi 未啟用時視為本機開 AP
            hotspotHost != null && dhcpClientIp != null && !wm.isWifiEnabled -> LanLinkKind.HOTSPOT_HOST
            tether != null && dhcpClientIp == null -> LanLinkKind.USB_TETHER
            dhcpClientIp != null && isPrivate(dhcpClientIp) -> LanLinkKind.DHCP_CLIENT
            hotspotHost != null -> LanLinkKind.HOTSPOT_HOST
            tether != null -> LanLinkKind.USB_TETHER
            else -> LanLinkKind.UNKNOWN
        }

        // Falls back to the first private address of any interface; when there is none, localIp is
        // left without a usable address, and later isPrivate checks reject it.
        val localIp = when (kind) {
            LanLinkKind.HOTSPOT_HOST -> hotspotHost ?: preferredLocalIpv4().orEmpty()
            LanLinkKind.USB_TETHER -> tether ?: preferredLocalIpv4().orEmpty()
            else -> dhcpClientIp ?: preferredLocalIpv4().orEmpty()
        }

        val ssidRaw = wifiInfo?.ssid?.trim(*charArrayOf())
        // Android reports "<unknown ssid>" when the SSID can't be read, so it is treated like a
        // missing name.
        val ssid =
            if (ssidRaw.isNullOrBlank() || ssidRaw == "<unknown ssid>") null
            else ssidRaw

        val name = when (kind) {
            LanLinkKind.HOTSPOT_HOST -> ssid ?: "手機熱點（本機為 AP）"
            LanLinkKind.USB_TETHER -> ""
            else -> ssid ?: ""
        }

        // The gateway is a var because the branch below may replace it: the DHCP gateway int comes
        // first, then the default-route gateway from ConnectivityManager.
        var gateway = when {
            dhcpInfo != null && dhcpInfo.gateway != 0 -> intToIp(dhcpInfo.gateway)
            else -> guessGateway(ctx).orEmpty()
        }

        when (kind) {
            LanLinkKind.HOTSPOT_HOST -> {
                // 熱點：客戶端以本機為網關，本機 IP 非空時即作網關。
                if (localIp.isNotEmpty()) gateway = localIp
            }
            else -> {
                if (gateway.isEmpty() && isPrivate(localIp)) {
                    siblingDot1(localIp)?.let { gateway = it }
                }
            }
        }

        val prefix = when {
            dhcpInfo != null && dhcpInfo.netmask != 0 -> Integer.bitCount(dhcpInfo.netmask)
            else -> 24
        }.coerceIn(8, 30)

        val privateLan = (isPrivate(localIp) || isPrivate(gateway))

        val note = when (kind) {
            LanLinkKind.HOTSPOT_HOST -> ""
            LanLinkKind.USB_TETHER -> ""
            LanLinkKind.DHCP_CLIENT -> if (privateLan) "" else ""
            LanLinkKind.UNKNOWN -> if (privateLan) "可能為場內／家用區網" else "未偵測到區網"
        }

        return LanDhcpSnapshot(
            name = name,
            gateway = gateway,
            localIp = localIp,
            prefixLength = prefix,
            isPrivateLan = privateLan,
            kind = kind,
            note = note,
        )
    }

    /** 探測網關／同段 .1／熱點宿主 :8000。 */
    fun probeGateway(
        snapshot: LanDhcpSnapshot,
        timeoutMs: Int = 1200,
    ): LanDhcpSnapshot {
        // A hotspot host is itself the gateway, so only its own address is checked on the relay
        // port, and the result is appended to the existing note.
        if (snapshot.kind == LanLinkKind.HOTSPOT_HOST) {
            val hostBase = snapshot.localIp.takeIf { it.isNotEmpty() }
            // The comparison with true turns a missing local IP into false without opening a
            // socket.
            val relayOpen = hostBase?.let { portOpen(it, LAN_HUB_PORT, timeoutMs) } == true
            val relayHost = if (relayOpen) hostBase else null
            val note = snapshot.note + if (relayOpen) {
                "；本機 :8000 可作 LAN 中繼"
            } else {
                "；客戶端請用 QR／UDP／Direct"
            }
            return snapshot.copy(
                probed = true,
                relayOpen = relayOpen,
                note = note,
                relayHintHost = relayHost,
            )
        }

        val candidates = mutableSetOf<String>()
        if (snapshot.gateway.isNotEmpty() && isPrivate(snapshot.gateway)) {
            candidates.add(snapshot.gateway)
        }
        siblingDot1(snapshot.localIp)?.let { candidates.add(it) }
        if (isPrivate(snapshot.localIp)) {
            val base = snapshot.localIp.substringBeforeLast(".")
            listOf(1, 2, 100, 195, 254).forEach { last ->
                candidates.add("$base.$last")
            }
            candidates.remove(snapshot.localIp)
        }

        // Reached when neither the gateway nor the local IP is a private IPv4 address.
        if (candidates.isEmpty()) {
            return snapshot.copy(
                probed = false,
                relayOpen = false,
                note = "無閘道／區網 IP",
            )
        }

        var anyReachable = false
        var relayHost: String? = null
        var relayOpen = false

        // Hosts are tried one after another, and the loop stops at the first host whose relay port
        // accepts a connection, so anyReachable reflects only the hosts tried so far. The web
        // check gives each of its four ports timeoutMs / 4, tried in sequence (300 ms each by
        // default).
        for (host in candidates) {
            val l7 = probePool.submit<Boolean> {
                listOf(80, 443, 8080, 53).any { portOpen(host, it, timeoutMs / 4) }
            }
            val relayProbe = probePool.submit<Boolean> {
                portOpen(host, LAN_HUB_PORT, timeoutMs)
            }
            // runCatching turns a timeout, an interruption or a task failure into false; a
            // timed-out get does not cancel the task, which keeps running in the pool.
            val l7ok = runCatching { l7.get(timeoutMs + 500L, TimeUnit.MILLISECONDS) }.getOrDefault(false)
            val relayPortOpen = runCatching { relayProbe.get(timeoutMs + 500L, TimeUnit.MILLISECONDS) }.getOrDefault(false)
            if (l7ok) anyReachable = true
            if (relayPortOpen) {
                relayOpen = true
                relayHost = host
                break
            }
        }

        // A known gateway is kept; only an empty one is filled with the relay host.
        val effectiveGateway = when {
            snapshot.gateway.isNotEmpty() -> snapshot.gateway
            relayHost != null -> relayHost
            else -> snapshot.gateway
        }
        val probed = anyReachable || relayOpen
        val note = when {
            relayOpen -> "區網可達，且 :8000 有 LAN 中繼（$relayHost"
            anyReachable -> "閘道／同網段可達"
            else -> "閘道探測失敗（可能隔離或防火牆）→ 可改 Wi‑Fi Direct"
        }
        return snapshot.copy(
            gateway = effectiveGateway,
            probed = probed,
            relayOpen = relayOpen,
            note = note,
            relayHintHost = relayHost,
        )
    }

    /**
     * 僅區網且已有 :8000 中繼主機（[LanDhcpSnapshot.relayHintHost]）時回傳中繼位址；否則回 null。
     */
    fun suggestedLanRelayUrl(snapshot: LanDhcpSnapshot): String? {
        // Null until probeGateway has found a relay host, and also null for a non-private LAN; the
        // result carries no scheme.
        val host = snapshot.relayHintHost ?: return null
        if (!snapshot.isPrivateLan) return null
        return "$host:$LAN_HUB_PORT"
    }

    /** 網址指向本機區網或 localhost → 適合 LAN 中繼。 */
    fun isLanOrLocalRelayUrl(url: String): Boolean {
        val u = url.trim().lowercase(Locale.ROOT)
        if (u.isBlank()) return false
        // These hosting domains are rejected before any address test, even if the URL also names
        // the hub port.
        if (u.contains("duckdns.org") || u.contains("web.app") || u.contains("firebase")) return false
        if (u.contains("") || u.contains("localhost")) return true
        val host = try {
            val withScheme = if (u.startsWith("") || u.startsWith("") || u.startsWith("http://") || u.startsWith("https://")) u else "$u"
            // A URL that fails to parse yields an empty host, so only the substring tests can
            // still accept it.
            URI(withScheme).host.orEmpty()
        } catch (_: Throwable) {
            ""
        }
        if (host.isNotBlank() && isPrivate(host)) return true
        // A non-private host counts as LAN only when the URL contains the hub port.
        return u.contains(":$LAN_HUB_PORT") && host.isNotBlank()
    }

    /** 純 IP／主機名判斷：私有網段或 loopback。 */
    fun isPrivateOrLoopbackHost(host: String): Boolean {
        // Brackets are stripped so that "[::1]" matches the loopback case; any other IPv6 text
        // fails isPrivate.
        val h = host.trim().lowercase(Locale.ROOT).removePrefix("[").removeSuffix("]")
        if (h.isBlank()) return false
        if (h == "localhost" || h == "::1" || h == "") return true
        return isPrivate(h)
    }

    fun kindLabel(kind: LanLinkKind): String =
        when (kind) {
            LanLinkKind.HOTSPOT_HOST -> ""
            LanLinkKind.USB_TETHER -> ""
            LanLinkKind.DHCP_CLIENT -> ""
            LanLinkKind.UNKNOWN -> ""
        }

    private fun ifaceIpv4(name: String): String? =
        try {
            // getByName returns null for an interface that doesn't exist; any exception also gives
            // null.
            val iface = NetworkInterface.getByName(name) ?: return null
            Collections.list(iface.inetAddresses)
                .filterIsInstance<Inet4Address>()
                .firstOrNull { !it.isLoopbackAddress }
                ?.hostAddress
        } catch (_: Exception) {
            null
        }

    private fun siblingDot1(ip: String): String? {
        if (!isPrivate(ip)) return null
        val parts = ip.split(".")
        if (parts.size != 4) return null
        return "${parts[0]}.${parts[1]}.${parts[2]}.1"
    }

    private fun portOpen(host: String, port: Int, timeoutMs: Int): Boolean =
        try {
            // use closes the socket; a refused, unreachable, timed-out or unresolvable connection
            // throws and yields false.
            Socket().use { s -> s.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (_: Exception) {
            false
        }

    /**
     * The lowest byte is the first octet: 0x0101A8C0 becomes 192.168.1.1.
     */
    private fun intToIp(v: Int): String =
        "${v and 0xff}.${(v shr 8) and 0xff}.${(v shr 16) and 0xff}.${(v shr 24) and 0xff}"

    private fun isPrivate(ip: String): Boolean {
        val ipRegex = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
        if (!ipRegex.matches(ip)) return false
        if (ip.startsWith("10.") || ip.startsWith("192.168.")) return true
        if (ip.startsWith("172.")) {
            val second = ip.split(".").getOrNull(1)?.toIntOrNull() ?: return false
            if (second in 16..31) return true
        }
        return false
    }

    /**
     * Collects the non-loopback private IPv4 addresses of every interface; any exception gives an
     * empty list.
     */
    private fun localPrivateIps(): List<String> =
        try {
            (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList<NetworkInterface>())
                .flatMap { iface ->
                    Collections.list(iface.inetAddresses)
                        .filter { !it.isLoopbackAddress && it is Inet4Address }
                        .mapNotNull { it.hostAddress }
                }
                .filter { isPrivate(it) }
        } catch (_: Exception) {
            emptyList()
        }

    private fun preferredLocalIpv4(): String? {
        val ips = localPrivateIps()
        return ips.firstOrNull { it.startsWith("") } ?: ips.firstOrNull()
    }

    /**
     * Walks all networks and returns the first default-route gateway that is a private IPv4
     * address, or null when none qualifies.
     */
    private fun guessGateway(ctx: Context): String? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (net in cm.allNetworks) {
            val props = cm.getLinkProperties(net) ?: continue
            val gw = props.routes
                .firstOrNull { it.isDefaultRoute }
                ?.gateway
                ?.hostAddress
            if (gw != null && isPrivate(gw)) return gw
        }
        return null
    }
}
