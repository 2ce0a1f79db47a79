/*
 * Names the three values of GuardianState's decision field, which defaults to NONE.
 */
package com.gallanor.walkietalkie.safety

enum class Decision { NONE, IGNORED, NOTIFIED }
