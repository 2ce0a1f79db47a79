package com.gallanor.walkietalkie.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanor.walkietalkie.model.ChatMessage

/** One chat message: a separator line, or a bubble with text, image or a voice clip play button. */
@Composable
fun MessageBubble(message: ChatMessage, senderOnlineNow: Boolean, onPlayVoiceClip: (ByteArray) -> Unit) {
    if (message.isSeparator) {
        Text(message.text.orEmpty(), Modifier.fillMaxWidth().padding(4.dp), color = Color.Gray, fontSize = 11.sp)
        return
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 3.dp), contentAlignment = if (message.fromMe) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 280.dp)
                .background(if (message.fromMe) Color(0xFF2E4A3A) else Color(0xFF1E2B36), RoundedCornerShape(8.dp))
                .padding(8.dp),
        ) {
            if (!message.fromMe) Text(message.senderName + if (senderOnlineNow) " ●" else "", fontSize = 11.sp, color = Color.Gray)
            message.text?.let { Text(it) }
            message.imageBytes?.let { bytes ->
                val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                bitmap?.let { Image(it.asImageBitmap(), contentDescription = "圖片", Modifier.widthIn(max = 240.dp)) }
            }
            message.voiceBytes?.let { bytes ->
                OutlinedButton(onClick = { onPlayVoiceClip(bytes) }) { Text("▶ 播放語音") }
            }
            if (message.fromMe) Text(message.status, fontSize = 10.sp, color = Color.Gray)
        }
    }
}
