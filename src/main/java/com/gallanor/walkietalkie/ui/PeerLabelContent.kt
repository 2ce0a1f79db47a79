/*
 * Builds one line of text for another device's map label from its name, its floor and the role,
 * battery and stale fragments the caller prepares, and greys the text when the caller marks it
 * stale.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.gallanor.walkietalkie.model.PeerLocation

/**
 * 其他裝置位置標籤的內容（RowScope 內呈現）。
 */
class PeerLabelContent(
    private val peer: PeerLocation,
    private val rolePart: String,
    private val batteryPart: String,
    private val stalePart: String,
    private val stale: Boolean
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) = with(scope) {
        val name = peer.deviceName
        // A null floor shows as a dash, and floor 3 becomes "3F".
        val floor = peer.floor?.let { "${it}F" } ?: "—"
        // Fragments join with no separators, so any spacing must come inside rolePart, batteryPart
        // and stalePart.
        val text = "$name$rolePart$batteryPart · $floor$stalePart"
        Text(text, color = if (stale) Color.Gray else Color.Unspecified, fontSize = 12.sp)
    }
}
