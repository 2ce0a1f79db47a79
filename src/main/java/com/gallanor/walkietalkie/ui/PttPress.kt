/*
 * Pairs every onDown with exactly one onUp around a single press gesture.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.gestures.PressGestureScope

/**
 * PTT 按壓：按下即說，放開即停。
 */
suspend fun pttPress(
	scope: PressGestureScope,
	onDown: () -> Unit,
	onUp: () -> Unit,
) {
	onDown()
	try {
		scope.tryAwaitRelease()
	} finally {
		// Runs whether the press is released, cancelled, or the coroutine is cancelled.
		onUp()
	}
}
