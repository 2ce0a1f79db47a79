package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PeerInfoLabel(private val f: Int) {
	@Composable
	fun invoke(`$this$OutlinedButton`: RowScope) {
		// Appends F to the number, e.g. f = 3 shows "3F".
		Text("${f}F")
	}
}
