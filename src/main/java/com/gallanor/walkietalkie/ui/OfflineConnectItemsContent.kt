/*
 * Lazy-list item content: each index picks a name/address pair from items and draws a full-width
 * outlined button that hands the address to onConnect.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class OfflineConnectItemsContent(private val items: List<Pair<String, String>>, private val onConnect: (String) -> Unit) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws.
        val (name, address) = items[index]

        // Only the address reaches the callback; the name is used just for the label.
        OutlinedButton(onClick = { onConnect(address) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 2.dp)
        ) {
            Text(text = "邀請：$name")
        }
    }


}
