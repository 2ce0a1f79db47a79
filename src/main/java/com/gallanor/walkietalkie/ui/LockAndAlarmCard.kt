/*
 * Renders a card whose switches and buttons only report the user's intent through callbacks.
 * Peers, lock state and the applied threshold all come from the caller; the card keeps only the
 * threshold text being edited. One row is shown for each entry in peerTelemetry, in the map's
 * iteration order.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.gallanor.walkietalkie.model.PeerLocation

/** One lock switch per telemetry peer, clear all locks, and the alarm distance threshold. */
@Composable
fun LockAndAlarmCard(
    peerTelemetry: Map<String, PeerLocation>,
    lockedPeerIds: Set<String>,
    thresholdMeters: Int,
    onToggleLock: (String) -> Unit,
    onClearLocks: () -> Unit,
    onApplyThreshold: (Int) -> Unit,
) {
    // Keyed on thresholdMeters, so the field resets when the caller applies a new value, and typed
    // text survives other recompositions. Example: typing 150 while the threshold is 100 keeps 150
    // on screen until Apply returns 150 as the new threshold.
    var thresholdText by remember(thresholdMeters) { mutableStateOf(thresholdMeters.toString()) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("鎖定隊友與距離警報", fontWeight = FontWeight.Bold)
            peerTelemetry.forEach { (peerId, telemetry) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("鎖定 ${telemetry.deviceName}")
                    // The switch holds no state of its own. Toggling calls onToggleLock with the
                    // peer id, and the switch appearance changes only after the caller adds the id
                    // to lockedPeerIds or removes it.
                    Switch(checked = peerId in lockedPeerIds, onCheckedChange = { onToggleLock(peerId) })
                }
            }
            // The count is the size of the whole set, so it includes locked ids that have no
            // telemetry row.
            OutlinedButton(onClick = onClearLocks) { Text("清除鎖定（${lockedPeerIds.size}）") }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(thresholdText, { thresholdText = it }, Modifier.weight(1f), label = { Text("警報門檻（公尺）") })
                // Text that toIntOrNull rejects, such as an empty field or "12.5", is ignored
                // without any feedback.
                Button(onClick = { thresholdText.toIntOrNull()?.let(onApplyThreshold) }) { Text("套用") }
            }
        }
    }
}
