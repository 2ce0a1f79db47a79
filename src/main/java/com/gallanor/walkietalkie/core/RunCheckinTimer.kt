/*
 * Sends a check-in after each full interval of the given minutes.
 */
package com.gallanor.walkietalkie.core

import kotlinx.coroutines.delay

internal suspend fun runCheckinTimer(minutes: Int) {
    while (true) {
        delay(minutes * 60_000L)
        WalkieEngine.sendCheckin()
    }
}
