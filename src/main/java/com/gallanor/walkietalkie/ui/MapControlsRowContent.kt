/*
 * Supplies a column's content as an object of the composable ColumnScope lambda type. It lays out
 * one full-width row with a bold title on the left and zoom and focus controls on the right, and
 * each control forwards to the held MapController.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.gallanor.walkietalkie.map.MapController

/**
 * 地圖操作列。
 * - 左邊是標題
 * - 右邊是縮放 / 定位控制
 */
class MapControlsRowContent(
    private val controller: MapController
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
        // SpaceBetween pushes the title and the controls to opposite ends of the row, and
        // CenterVertically lines them up on one centre line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("地圖操作", fontWeight = FontWeight.Bold)
            // Zoom in and zoom out both call zoomBy, with steps of +1.0 and -1.0.
            MapZoomControls(
                onZoomIn  = { controller.zoomBy(+1.0) },
                onZoomOut = { controller.zoomBy(-1.0) },
                onFocusMe = { controller.focusSelf() }
            )
        }
    }
}
