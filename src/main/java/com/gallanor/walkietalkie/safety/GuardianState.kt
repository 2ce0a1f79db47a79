/*
 * An immutable snapshot of guardian mode, route deviation, alert decision and alert count, whose
 * defaults describe an idle, disabled state.
 */
package com.gallanor.walkietalkie.safety

data class GuardianState(
    val enabled: Boolean = false,
    val hasRoute: Boolean = false,
    val offCourse: Boolean = false,
    val deviationMeters: Double = 0.0,
    val offCourseSince: Long = 0L,
    val decision: Decision = Decision.NONE,
    val alertCount: Int = 0,
    val needsResponse: Boolean = false
)
