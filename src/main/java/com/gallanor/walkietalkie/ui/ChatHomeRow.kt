/*
 * Lays out a single Compose row whose full width is the click target. It shows presence text
 * first, then a weighted column of title and preview, then an optional trailing count.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanor.walkietalkie.model.ChatHomeItem

/**
 * One conversation on the chat home list: presence dot, title, last message and unread count.
 * [presenceTick] only makes the row recompose when presence may have changed.
 */
@Composable
fun ChatHomeRow(item: ChatHomeItem, online: Boolean, presenceTick: Long, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Presence comes from the online argument, not from item. A filled or hollow circle, plus
        // green or gray, shows the two states.
        Text(if (online) "●" else "○", color = if (online) Color(0xFF66BB6A) else Color.Gray)
        // The weight gives the text column all the width left over after the dot and the count.
        // Long titles and previews are then cut with an ellipsis instead of pushing the count off
        // screen.
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(item.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.preview, fontSize = 12.sp, color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A count of zero or below shows nothing.
        if (item.unread > 0) Text("${item.unread}", color = Color(0xFFFFB300), fontWeight = FontWeight.Bold)
    }
}
