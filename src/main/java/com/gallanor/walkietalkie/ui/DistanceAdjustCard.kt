/*
 * Renders a card for tuning how peer distance is derived and when the distance alarm fires. Manual
 * mode, manual distance, offset, calibration reference distance and the calibrated flag are read
 * once from DistancePrefs into remembered Compose state. Each control then writes both that local
 * state and DistancePrefs. Most controls also pass the new value to a caller callback. The alarm
 * threshold is not stored here: it comes from the threshold parameter, and changes go only through
 * onThreshold.
 */
package com.gallanor.walkietalkie.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.util.DistancePrefs
import com.gallanor.walkietalkie.util.RssiDistanceEstimate
import kotlin.math.roundToInt

/**
 * onCalibrateRssi receives the current reference distance and must return true on success; on
 * false the calibrated flag stays unchanged. With the defaults, every callback does nothing and
 * calibration always reports failure.
 */
@Composable
fun DistanceAdjustCard(
    threshold: Int,
    onThreshold: (Int) -> Unit,
    showMapHeight: Boolean = false,
    connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    wifiRssi: Int? = null,
    onManualOverrideChange: (Boolean) -> Unit = {},
    onManualDistanceChange: (Int) -> Unit = {},
    onOffsetChange: (Int) -> Unit = {},
    onCalibrateRssi: (Float) -> Boolean = { false },
    onClearRssiCalibration: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val isOnline = connectionState == ConnectionState.CONNECTED
    // remember has no keys, so these prefs are read only on first composition; later writes to
    // DistancePrefs from elsewhere are not picked up while this card stays composed.
    var manual by remember { mutableStateOf(DistancePrefs.isManualOverride(ctx)) }
    var manualM by remember { mutableIntStateOf(DistancePrefs.getManualDistanceM(ctx)) }
    var offsetM by remember { mutableIntStateOf(DistancePrefs.getOffsetM(ctx)) }
    var calDistM by remember { mutableFloatStateOf(DistancePrefs.getRssiRefDistanceM(ctx)) }
    var calibrated by remember { mutableStateOf(DistancePrefs.isRssiCalibrated(ctx)) }

    // Estimated distance in whole metres; only for a valid (negative) RSSI reading
    val rssiCalc = remember(wifiRssi, calibrated, calDistM, offsetM) {
        // A missing reading gives no estimate, and so does a zero or positive one. refRssi and
        // pathLossN are read inside the block but are not keys, so a change to only those values
        // does not trigger a recompute.
        val rssi = wifiRssi ?: return@remember null
        if (rssi >= 0) return@remember null
        // The estimate is rounded to the nearest metre, with halves rounding up: 12.4 becomes 12
        // and 12.5 becomes 13.
        RssiDistanceEstimate.estimate(
            rssi = rssi,
            calibrated = calibrated,
            refRssi = DistancePrefs.getRssiRefRssi(ctx),
            refDistanceM = calDistM,
            pathLossN = DistancePrefs.getPathLossN(ctx),
            offsetM = offsetM,
        ).distanceM.roundToInt()
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("距離調整", fontWeight = FontWeight.Bold)
            Text(
                "近距已連線時以 Wi‑Fi 訊號測距；未連線用 GPS。下方「一鍵校正」需近距已連線。",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            if (showMapHeight) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "地圖高度：請拖曳地圖下方綠線調整",
                    color = Color(0xFF1565C0),
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            // When connected the note is empty, so the line shows only the reading; a null reading
            // shows a dash instead of a dBm value.
            val rssiNote = if (isOnline) "" else "（連上近距後可校正）"
            Text(
                "Wi‑Fi RSSI：${wifiRssi?.let { "$it dBm" } ?: "—"}$rssiNote",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // The estimate appears only while connected, even if a reading exists offline.
            if (isOnline && rssiCalc != null) {
                val tag = if (calibrated) "（已校正）" else "（粗估，建議校正）"
                Text(
                    "RSSI 估算：約 $rssiCalc 公尺$tag",
                    color = Color(0xFF1565C0),
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text("校正參考距離：${calDistM.roundToInt()} 公尺", fontSize = 14.sp)
            // Every drag step writes the reference distance to prefs immediately. When offline the
            // slider is disabled but still shows the stored value.
            Slider(
                value = calDistM,
                onValueChange = {
                    calDistM = it
                    DistancePrefs.setRssiRefDistanceM(ctx, it)
                },
                enabled = isOnline,
                valueRange = 1f..50f,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only while connected with a reading present. The flag flips to true only
                // when the callback reports success, and the success toast shows the wifiRssi
                // captured at this composition.
                Button(
                    onClick = {
                        if (onCalibrateRssi(calDistM)) {
                            calibrated = true
                            Toast.makeText(
                                ctx,
                                "已校正：${calDistM.roundToInt()}m · RSSI $wifiRssi dBm",
                                Toast.LENGTH_SHORT,
                            ).show()
                        } else {
                            Toast.makeText(ctx, "請先近距連線並等待 RSSI 讀取", Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = isOnline && wifiRssi != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("一鍵校正", maxLines = 2, softWrap = true, textAlign = TextAlign.Center)
                }
                // Reset is always enabled and clears the local flag whatever the callback does, so
                // rssiCalc recomputes in uncalibrated mode.
                OutlinedButton(
                    onClick = {
                        onClearRssiCalibration()
                        calibrated = false
                        Toast.makeText(ctx, "已重置 RSSI 校正", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("重置校正", maxLines = 2, softWrap = true, textAlign = TextAlign.Center)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("手動指定距離", fontSize = 14.sp)
                // The order is local state, then prefs, then the callback, so the card re-renders
                // from local state without waiting on the caller.
                Switch(checked = manual, onCheckedChange = {
                    manual = it
                    DistancePrefs.setManualOverride(ctx, it)
                    onManualOverrideChange(it)
                })
            }
            // Manual mode swaps the offset slider for the manual-distance slider. The stored
            // offset is kept and still feeds rssiCalc.
            if (manual) {
                Text("顯示距離：$manualM 公尺", fontSize = 14.sp)
                Slider(
                    value = manualM.toFloat(),
                    onValueChange = {
                        manualM = it.toInt()
                        DistancePrefs.setManualDistanceM(ctx, manualM)
                        onManualDistanceChange(manualM)
                    },
                    valueRange = 5f..500f,
                )
            } else {
                // Only positive offsets get an explicit plus: 15 shows as "+15", 0 as "0", and -15
                // carries its own minus sign.
                Text("距離偏移：${if (offsetM > 0) "+" else ""}$offsetM 公尺", fontSize = 14.sp)
                Slider(
                    value = offsetM.toFloat(),
                    onValueChange = {
                        offsetM = it.toInt()
                        DistancePrefs.setOffsetM(ctx, offsetM)
                        onOffsetChange(offsetM)
                    },
                    valueRange = -100f..100f,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text("警報距離門檻：$threshold 公尺", fontSize = 14.sp)
            // There is no local state here, so the thumb moves only if the caller feeds the new
            // value back in as threshold. Values are truncated within 10 to 5000.
            Slider(
                value = threshold.toFloat(),
                onValueChange = { onThreshold(it.toInt()) },
                valueRange = 10f..5000f,
            )
        }
    }
}
