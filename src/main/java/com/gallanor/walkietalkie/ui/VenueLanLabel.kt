/*
 * Shows a one-tap label suggesting a relay connection, with the given hint appended.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class VenueLanLabel(private val hint: String) {
	@Composable
	fun invoke(scope: RowScope) {
		Text("一鍵連建議中繼 $hint")
	}
}
