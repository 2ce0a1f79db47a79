/*
 * Row label for a save button, with its text driven by a shared MutableState flag.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MeshtasticSaveText(private val saving: MutableState<Boolean>) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) = Text(text = if (saving.value) "儲存中…" else "儲存並連線")

}
