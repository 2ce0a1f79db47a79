/*
 * Fills a flow row with four route buttons. One flips a shared editing flag, and the other three
 * ask the view model to add the current location, clear the draft or save the route.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.gallanor.walkietalkie.MainViewModel

/**
 * 路線工具按鈕列。
 * - 切換編輯 / 加入目前位置 / 清除草稿 / 儲存路線
 */
@OptIn(ExperimentalLayoutApi::class)
class RouteButtonsContent(
    private val vm: MainViewModel,
    private val editing: MutableState<Boolean>
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) = with(scope) {
        // The flag lives in the MutableState passed in, so its owner sees each toggle; this class
        // only inverts it.
        Button(onClick = {
            editing.value = !editing.value
        }) {
            // The label reads the same state, so each press switches it between the editing hint
            // and the plain label.
            Text(if (editing.value) "編輯中：點地圖加點 ✓" else "編輯路線")
        }
        // The remaining buttons neither check nor change the editing flag, so they act the same
        // whether editing is on or off.
        OutlinedButton(onClick = { vm.addCurrentLocationToRoute() }) { Text("加入目前位置") }
        OutlinedButton(onClick = { vm.clearRouteDraft() })       { Text("清除草稿") }
        Button(onClick = { vm.saveRoute() })                     { Text("儲存路線") }
    }
}
