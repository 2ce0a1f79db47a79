package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PeerInfoLabel(private val floor: Int) {
	@Composable
	fun invoke(scope: RowScope) {
		// Appends F to the number, e.g. floor = 3 shows "3F".
		Text("${floor}F")
	}
}
