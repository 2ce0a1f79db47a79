/*
 * Row label picked from the connection state.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.gallanor.walkietalkie.model.ConnectionState

internal class ConnectionStateText(private val connState: ConnectionState) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) = Text(text = if (connState == ConnectionState.DISCOVERING) "搜尋中…" else "我是被邀請方：搜尋附近手機")

}
