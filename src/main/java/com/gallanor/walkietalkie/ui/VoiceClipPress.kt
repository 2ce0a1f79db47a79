/*
 * Brackets one press, calling onDown at contact and onUp when the press ends.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/** Hold-to-talk press consumer. */
internal suspend fun PressGestureScope.voiceClipPress(
    onDown: () -> Unit,
    onUp: () -> Unit,
    offset: Offset,
) {
    onDown()
    try {
        tryAwaitRelease()
    } finally {
        // Sits in finally so onUp still runs if the gesture coroutine is cancelled.
        onUp()
    }
}
