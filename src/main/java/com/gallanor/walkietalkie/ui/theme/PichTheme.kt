/*
 * Wraps Compose content in a Material 3 dark scheme built from four fixed colours, so screens read
 * their palette from MaterialTheme.
 */
package com.gallanor.walkietalkie.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Dark Material theme in the app's pich_* colours (res/values/colors.xml). */
@Composable
fun PichTheme(content: @Composable () -> Unit) {
    val accent = Color(0xFFFFB300)
    val bg = Color(0xFF101820)
    val panel = Color(0xFF1E2B36)
    val text = Color(0xFFECEFF1)
    // bg is both the background and the text colour on primary, and panel fills both surface
    // roles, so four colours cover eight slots.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            onPrimary = bg,
            background = bg,
            onBackground = text,
            surface = panel,
            onSurface = text,
            surfaceVariant = panel,
            onSurfaceVariant = text,
        ),
        content = content,
    )
}
