/*
 * Row label that switches its text on groupHosting: one caption while hosting is under way,
 * another otherwise.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GroupHostingText(private val groupHosting: Boolean) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(text = if (groupHosting) "正在建立並邀請…" else "建立群組並邀請附近的人")
    }

}
