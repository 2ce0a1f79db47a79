package com.gallanor.walkietalkie.net

/** Znaleziony peer — host + dialCode. */
data class LanDiscoveredPeer(
    val deviceId: String,
    val name: String,
    val host: String,
    val dialCode: String,
    val lastSeenMs: Long,
)
