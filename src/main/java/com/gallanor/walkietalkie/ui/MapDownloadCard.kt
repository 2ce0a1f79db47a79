/*
 * Shows a card for offline map downloads, built with Compose and backed by OfflineMapHelper and
 * MapPrefs. Two switches for automatic nearby downloads save their values to MapPrefs. A third
 * switch only reports its new value to the caller. Three buttons start separate downloads. All
 * three share one busy flag, one progress value and one status line, so the card runs at most one
 * download at a time. Each download's onDone or onError callback clears busy and rewrites the
 * status.
 */
package com.gallanor.walkietalkie.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanor.walkietalkie.map.MapPrefs
import com.gallanor.walkietalkie.map.OfflineMapHelper

@Composable
fun MapDownloadCard(
    selfLat: Double? = null,
    selfLon: Double? = null,
    onlineOsm: Boolean = true,
    onOnlineOsmChange: (Boolean) -> Unit = {}
) {
    val ctx = LocalContext.current
    // The helper is built once and kept across recompositions; runCatching turns a constructor
    // failure into null, which disables every download button and selects the first status message
    // instead of crashing the card.
    val helper = remember { runCatching { OfflineMapHelper(ctx) }.getOrNull() }
    // Checked once: a missing or empty map_tiles asset folder, or any exception from the asset
    // manager, counts as false.
    val hasMapTiles = remember {
        runCatching {
            !ctx.assets.list("map_tiles").isNullOrEmpty()
        }.getOrDefault(false)
    }
    // Holds a percentage from 0 to 100 as passed to onProgress, shared by all three downloads.
    var progress by remember { mutableDoubleStateOf(0.0) }
    var busy by remember { mutableStateOf(false) }
    // MapPrefs is read only when this state is first created; after that the switch handlers write
    // to the local state and to MapPrefs together.
    var autoNear by remember { mutableStateOf(MapPrefs.isAutoNearMeEnabled(ctx)) }
    var wifiOnly by remember { mutableStateOf(MapPrefs.isAutoNearMeWifiOnly(ctx)) }
    // The first matching case wins, in this order: no helper, full street set done, a near-me
    // centre saved, bundled tiles present, then the default hint. So if the street set is done,
    // that message shows even when a near-me centre is also saved. The text is computed once and
    // only changes through the download callbacks.
    var status by remember {
        mutableStateOf(
            if (helper == null) "此裝置離線地圖模組無法載入（對講與中繼仍可用）"
            else if (MapPrefs.isStreetsZoomDone(ctx)) "全台街道圖（z13–15）已下載"
            else if (MapPrefs.hasNearMeCenter(ctx))
                "附近街道圖已下載；放大仍糊可再按手動下載"
            else if (hasMapTiles) "已內建台灣完整地圖（z6–12），可離線使用"
            else "有網時可預先下載，進山後離線顯示"
        )
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("離線地圖", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(
                "內建 z6–12；街區級需下載 z13–17。圖磚來自 OSM，大量下載可能被限流——建議僅 Wi‑Fi、可關閉自動下載。",
                color = Color(0xFF1565C0),
                fontSize = 11.sp
            )
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("自動下載附近街道圖", Modifier.weight(1f), fontSize = 13.sp)
                Switch(checked = autoNear, onCheckedChange = {
                    autoNear = it
                    MapPrefs.setAutoNearMeEnabled(ctx, it)
                })
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("自動下載僅限 Wi‑Fi", Modifier.weight(1f), fontSize = 13.sp)
                // This switch is disabled while automatic download is off, but its saved value is
                // kept.
                Switch(checked = wifiOnly, enabled = autoNear, onCheckedChange = {
                    wifiOnly = it
                    MapPrefs.setAutoNearMeWifiOnly(ctx, it)
                })
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("線上 OSM 疊層（關＝純離線圖）", Modifier.weight(1f), fontSize = 13.sp)
                // The card does not store this value; the caller must pass the new value back
                // through onlineOsm for the switch to move.
                Switch(checked = onlineOsm, onCheckedChange = onOnlineOsmChange)
            }
            Spacer(Modifier.height(6.dp))
            if (busy) {
                // Dividing by 100 gives a fraction, and coerceIn clamps it, so 105.0 becomes 1.0
                // and -3.0 becomes 0.
                LinearProgressIndicator(progress = { (progress / 100.0).toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                Text("${progress.toInt()}% — 下載中，失敗多半是 OSM 限流", fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
            }
            Text(status, color = Color(0xFF1565C0), fontSize = 11.sp)
            Spacer(Modifier.height(6.dp))
            // The guards in onClick repeat the enabled conditions, and the elvis return also
            // smart-casts helper to non-null for the call below.
            Button(
                onClick = {
                    helper ?: return@Button
                    if (busy) return@Button
                    if (selfLat != null && selfLon != null) {
                        // busy is set before the call so a second tap returns early; only onDone
                        // or onError clears it, so the card stays busy until the helper calls one
                        // of them.
                        busy = true
                        status = "下載我附近街道圖（zoom 13–17，需網路）…"
                        // The position used is the one captured when the button was clicked; later
                        // position updates do not affect a running download.
                        helper.downloadNearMe(
                            centerLat = selfLat,
                            centerLon = selfLon,
                            onProgress = { progress = it },
                            onComplete = {
                                busy = false
                                status = "✓ 附近街道圖已就緒（離線可清晰放大）"
                                Toast.makeText(ctx, "附近街道圖下載完成", Toast.LENGTH_SHORT).show()
                            },
                            onError = { m ->
                                busy = false
                                status = "失敗（可能被 OSM 限流，請改 Wi‑Fi 稍後重試）：$m"
                            }
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && helper != null && selfLat != null && selfLon != null
            ) {
                Text(
                    when {
                        // A missing position is checked before busy, so while waiting for a fix
                        // the label shows the waiting text even during another download.
                        selfLat == null || selfLon == null -> "下載我附近街道圖（等待定位…）"
                        busy -> "下載中…"
                        else -> "下載我附近街道圖（手動重載 z13–17）"
                    }
                )
            }
            Spacer(Modifier.height(6.dp))
            // This download needs no position, so it is enabled whenever the helper loaded and
            // nothing is running.
            Button(
                onClick = {
                    helper ?: return@Button
                    if (busy) return@Button
                    busy = true
                    status = "下載全台街道圖（z13–15，約 2–3GB，需 Wi‑Fi）…"
                    helper.downloadTaiwanStreets(
                        onProgress = { progress = it },
                        onComplete = {
                            busy = false
                            status = "✓ 全台街道圖（z13–15）已就緒"
                            Toast.makeText(ctx, "全台街道圖下載完成", Toast.LENGTH_SHORT).show()
                        },
                        onError = { m ->
                            busy = false
                            status = "失敗（OSM 限流常見）：$m"
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && helper != null
            ) {
                // Because busy is shared, this label shows the in-progress text while any of the
                // three downloads runs.
                Text(if (busy) "下載中…" else "下載全台街道圖（z13–15，約 2–3GB）")
            }
            Spacer(Modifier.height(6.dp))
            // This download gets its style URI and bounds from OfflineMapHelper and requests zoom
            // 11 to 14 under a fixed region name.
            OutlinedButton(
                onClick = {
                    helper ?: return@OutlinedButton
                    if (busy) return@OutlinedButton
                    busy = true
                    status = "補強下載台灣範圍（zoom 11–14，需網路）…"
                    helper.downloadRegion(
                        styleUri = OfflineMapHelper.resolveStyleUri(ctx),
                        bounds = OfflineMapHelper.taiwanBounds(),
                        minZoom = 11.0,
                        maxZoom = 14.0,
                        regionName = OfflineMapHelper.REGION_HIGH,
                        onProgress = { progress = it },
                        onComplete = {
                            busy = false
                            status = "✓ 強化離線圖已就緒"
                            Toast.makeText(ctx, "離線地圖下載完成", Toast.LENGTH_SHORT).show()
                        },
                        onError = { m ->
                            busy = false
                            status = "失敗：$m"
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && helper != null
            ) { Text(if (busy) "下載中…" else "補強下載（z11–14）") }
        }
    }
}
