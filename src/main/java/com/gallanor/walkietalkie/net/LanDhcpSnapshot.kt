package com.gallanor.walkietalkie.net

/** Result of the gateway probe on the local network. */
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
    /** Relay host hint; null when there is none. */
    val relayHintHost: String? = null,
)
