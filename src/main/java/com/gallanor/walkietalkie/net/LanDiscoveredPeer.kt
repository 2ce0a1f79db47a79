package com.gallanor.walkietalkie.net

/** A discovered peer — host + dialCode. */
data class LanDiscoveredPeer(
    val deviceId: String,
    val name: String,
    val host: String,
    val dialCode: String,
    val lastSeenMs: Long,
)
