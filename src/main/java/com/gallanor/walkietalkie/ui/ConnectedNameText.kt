/*
 * Row content that shows a fixed caption followed directly by the stored name, with no separator.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConnectedNameText(private val name: String) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) = Text(text = "連線：" + name)

}
