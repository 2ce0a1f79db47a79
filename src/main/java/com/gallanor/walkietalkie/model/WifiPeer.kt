/*
 * A plain value pairing a peer's name with its address string.
 */
package com.gallanor.walkietalkie.model

data class WifiPeer(
    val name: String,
    val address: String
)
