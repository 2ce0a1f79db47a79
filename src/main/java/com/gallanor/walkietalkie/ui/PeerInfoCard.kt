package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanor.walkietalkie.team.TeamRoleLabels

/** Own floor with its calibration, the peer's name/floor/battery/accuracy/role and the distance. */
@Composable
fun PeerInfoCard(
    selfFloor: Int?,
    calibrated: Boolean,
    peerDeviceName: String?,
    peerFloor: Int?,
    peerBattery: Int?,
    peerAccuracyMeters: Float?,
    peerRole: String?,
    peerRoleName: String?,
    distanceLine: String,
    hint: String?,
    selfAccuracyMeters: Float?,
    selfLocationDetail: String?,
    onCalibrateFloor: (Int) -> Unit,
) {
    // The floor to calibrate to starts at the current floor (1 when unknown).
    var floorInput by remember(selfFloor) { mutableIntStateOf(selfFloor ?: 1) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("我與隊友", fontWeight = FontWeight.Bold)
            Text("我的樓層：${selfFloor?.let { "${it}F" } ?: "—"}${if (calibrated) "（已校正）" else "（未校正）"}", fontSize = 14.sp)
            Text("我的位置：${selfLocationDetail ?: "定位中…"}${selfAccuracyMeters?.let { " ±${it.toInt()}m" } ?: ""}", fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { floorInput-- }) { Text("－") }
                Text("${floorInput}F")
                OutlinedButton(onClick = { floorInput++ }) { Text("＋") }
                OutlinedButton(onClick = { onCalibrateFloor(floorInput) }) { Text("校正樓層") }
            }
            val role = TeamRoleLabels.label(peerRole, peerRoleName).takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
            Text("隊友：${peerDeviceName ?: "—"}$role", fontSize = 14.sp)
            Text(
                "樓層 ${peerFloor?.let { "${it}F" } ?: "—"} · 電量 ${peerBattery?.let { "$it%" } ?: "—"} · 精度 ${peerAccuracyMeters?.let { "±${it.toInt()}m" } ?: "—"}",
                fontSize = 12.sp,
            )
            Text("距離：$distanceLine", fontWeight = FontWeight.Medium)
            hint?.let { Text(it, color = Color.Gray, fontSize = 12.sp) }
        }
    }
}
