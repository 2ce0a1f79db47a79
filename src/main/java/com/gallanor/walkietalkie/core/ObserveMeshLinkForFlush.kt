/*
 * Polls the mesh link every 1.5 s; the offline queue flushes only on a down-to-up transition, but
 * startTelemetry runs on every up poll.
 */
package com.gallanor.walkietalkie.core

import kotlinx.coroutines.delay

internal suspend fun observeMeshLinkForFlush() {
    var wasUp = false
    while (true) {
        val meshUp = WalkieEngine.hasNearLink() ||
            (WalkieEngine.meshtasticPrefs.loraAutoFallback && WalkieEngine.hasLoraLink())
        if (meshUp && !wasUp) {
            WalkieEngine.flushOfflineQueue()
            WalkieEngine.startTelemetry()
        } else if (meshUp) {
            WalkieEngine.startTelemetry()
        }
        wasUp = meshUp
        delay(1_500)
    }
}
