/*
 * Turns a role key into a display label or a one-character marker.
 */
package com.gallanor.walkietalkie.team

/** Display labels and marker characters for team roles. */
object TeamRoleLabels {
    fun label(role: String?, roleName: String?): String {
        // A custom name that is not blank overrides the built-in label.
        if (!roleName.isNullOrBlank()) return roleName
        return when (role) {
            "leader" -> "前導"
            "rear" -> "殿後"
            "stay" -> "留守"
            "medical" -> "醫療"
            else -> ""
        }
    }

    /**
     * Unknown or null roles get a generic marker, whereas label returns an empty string for them.
     */
    fun markerChar(role: String?): String = when (role) {
        "leader" -> "前"
        "rear" -> "殿"
        "stay" -> "留"
        "medical" -> "醫"
        else -> "人"
    }
}
