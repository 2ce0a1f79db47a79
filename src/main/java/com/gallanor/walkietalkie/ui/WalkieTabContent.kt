/*
 * Renders the walkie tab's header and two action buttons as composable column content. The
 * discovered LAN peer list is read from a State, so the count text recomposes when that state
 * changes. The pairing button picks a peer from the same list at click time and hands its details,
 * the view model and the context to oneTapLanPeer, while the settings button just calls the
 * supplied callback.
 */
package com.gallanor.walkietalkie.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.net.LanDiscoveredPeer

/**
 * Implements a composable function type with a ColumnScope receiver, so an instance can be passed
 * wherever column content is expected, with invoke as the call target.
 */
internal class WalkieTabContent(
    private val lanPeers: State<List<LanDiscoveredPeer>>,
    private val vm: MainViewModel,
    private val ctx: Context,
    private val onGoSettings: () -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
            // Content is padded by 10dp and stacked from the top, aligned to the start edge.
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "已發現 ${lanPeers.value.size} 人 · 一鍵配對後才能對講",
                    color = Color(0xFFFFCC80),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(6.dp))
                // Both buttons take weight 1f, so after the 8dp gap they split the row width
                // equally.
                Row(
                    Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The click handler reads lanPeers.value only when tapped, so it uses the list
                    // current at that moment.
                    Button(
                        onClick = { onOneTap(vm, ctx, lanPeers) },
                        Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                    ) { Text("一鍵配對通話", maxLines = 1, fontSize = 12.sp) }
                    OutlinedButton(
                        onClick = onGoSettings,
                        Modifier.weight(1f),
                    ) { Text("設定", maxLines = 1, fontSize = 12.sp) }
                }
            }
    }

    // Prefers the first peer that has a dial code, otherwise falls back to the first peer found.
    private fun onOneTap(
        vm: MainViewModel,
        ctx: Context,
        lanPeers: State<List<LanDiscoveredPeer>>,
    ) {
        // For peers [A with blank code, B with "12"] this picks B; for [A, C] both blank it picks
        // A.
        val target = lanPeers.value.firstOrNull { it.dialCode.isNotBlank() }
            ?: lanPeers.value.firstOrNull()
        // With an empty list, target is null, so the dial code becomes empty and name and host are
        // null.
        oneTapLanPeer(vm, ctx, target?.dialCode.orEmpty(), target?.name, target?.host)
    }

}
