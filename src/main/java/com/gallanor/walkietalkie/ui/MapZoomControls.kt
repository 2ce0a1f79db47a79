package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Zoom in / zoom out / focus-on-me buttons of the map controls row. */
@Composable
fun MapZoomControls(onZoomIn: () -> Unit, onZoomOut: () -> Unit, onFocusMe: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedButton(onClick = onZoomIn) { Text("＋") }
        OutlinedButton(onClick = onZoomOut) { Text("－") }
        OutlinedButton(onClick = onFocusMe) { Text("我") }
    }
}
