package com.gallanor.walkietalkie.model

/** Ids and names of the peers listed in the disconnect prompt. */
data class DisconnectKeepPrompt(
    val peerIds:   List<String>,
    val peerNames: List<String>
)
