/*
 * Refreshes the path chip label from engine link state every two seconds.
 */
package com.gallanor.walkietalkie.core

import kotlinx.coroutines.delay

internal suspend fun updatePathChip() {
    while (true) {
        val loraReady = WalkieEngine.meshtasticPrefs.loraAutoFallback && (WalkieEngine.meshtasticTransport?.isConnected == true)
        val lanCount = WalkieEngine._lanPeers.value.size
        // The first matching branch wins, so a direct link hides relay and LoRa status even when
        // both are up.
        WalkieEngine._pathChip.value = when {
            WalkieEngine._connected.value -> "近距Direct／LAN"
            WalkieEngine._relayConnected.value -> "中繼／區網"
            loraReady -> "LoRa備援"
            lanCount > 0 -> "離線・已發現${lanCount}人·可一鍵"
            else -> "離線"
        }
        delay(2_000)
    }
}
