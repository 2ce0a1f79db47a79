/*
 * Suspends while routing every location update through GuardianLocationCollector.
 */
package com.gallanor.walkietalkie.core

internal suspend fun observeLocationForGuardian() {
    WalkieEngine.location.location.collect(GuardianLocationCollector)
}
