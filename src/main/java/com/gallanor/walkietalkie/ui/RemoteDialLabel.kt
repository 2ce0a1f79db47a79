/*
 * Shows a remote-connection label whose text depends on whether the relay is connected.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RemoteDialLabel(private val relayConnected: Boolean) {
	@Composable
	fun invoke(scope: RowScope) {
		// When disconnected, prompts for a six-digit code; when connected, shows the WebRTC mixed
		// mode.
		Text(if (relayConnected) "WebRTC／混用" else "輸入6碼連線")
	}
}
