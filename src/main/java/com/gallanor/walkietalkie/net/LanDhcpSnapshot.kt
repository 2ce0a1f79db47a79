package com.gallanor.walkietalkie.net

/** Wynik sondy gateway w sieci lokalnej. */
data class LanDhcpSnapshot(
    val name: String,
    val gateway: String,
    val localIp: String,
    val prefixLength: Int,
    val isPrivateLan: Boolean,
    val kind: LanLinkKind = LanLinkKind.UNKNOWN,
    val probed: Boolean? = null,
    val relayOpen: Boolean? = null,
    val note: String = "",
    /** Podpowiedź hosta relaya; null, gdy brak. */
    val relayHintHost: String? = null,
)
