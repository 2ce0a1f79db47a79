package com.gallanor.walkietalkie.net

/** Wynik sondy gateway w sieci lokalnej. */
data class LanDhcpSnapshot(
    val ssid: String,
    val gateway: String,
    val localIp: String,
    val netmaskPrefix: Int,
    val isPrivateLan: Boolean,
    val kind: LanLinkKind = LanLinkKind.UNKNOWN,
    val gatewayReachable: Boolean? = null,
    val gatewayPortOk: Boolean? = null,
    val note: String = "",
    /** Podpowiedź hosta relaya; null, gdy brak. */
    val relayHintHost: String? = null,
) {
}
