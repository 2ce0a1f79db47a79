/*
 * Renders one chat message row per list index. It hands MessageBubble the sender's current
 * reachability and a voice-clip playback callback, both taken from the shared view model.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.model.ChatMessage

/** Per-index row body: renders [MessageBubble] for the message, computing the sender's presence. */
internal class ChatRoomMessageContent(
    private val items: List<ChatMessage>,
    private val vm: MainViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // Own messages and separators are never shown as online; the view model is asked about
        // senderId only for other messages.
        val onlineNow = !message.fromMe && !message.isSeparator && vm.isPeerOnline(message.senderId)
        MessageBubble(message = message, senderOnlineNow = onlineNow, onPlayVoiceClip = { vm.playVoiceClip(it) })
    }
}
