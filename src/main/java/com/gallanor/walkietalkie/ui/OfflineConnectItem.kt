/*
 * Renders one list row as a full-width outlined button that connects to the address paired with
 * its label.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class OfflineConnectItem(
	private val items: List<Pair<String, String>>,
	private val onConnect: (String) -> Unit,
) {
	@Composable
	fun invoke(scope: LazyItemScope, i: Int) {
		// Each pair is label then address; i must be a valid index into items.
		val (label, hostOrIp) = items[i]
		// Keyed on both values so recompositions reuse the click lambda until the callback or
		// address changes.
		val connectAction = remember(onConnect, hostOrIp) { { onConnect(hostOrIp) } }
		OutlinedButton(
			onClick = connectAction,
			modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
		) {
			Text(label)
		}
	}
}
