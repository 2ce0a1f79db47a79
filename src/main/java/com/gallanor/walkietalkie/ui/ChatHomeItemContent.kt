package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.model.ChatHomeItem

/** Per-index row body: computes online presence and renders [ChatHomeRow] with a click handler. */
internal class ChatHomeItemContent(
    private val items: List<ChatHomeItem>,
    private val p2pUp: Boolean,
    private val vm: MainViewModel,
    private val presenceTick: Long,
    private val onOpen: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index comes from the lazy list and must be within items.
        val item = items[index]
        // The group row counts as online when any member is reachable
        val online = if (item.key == "group") {
            // Group presence needs the peer-to-peer link up plus at least one reachable member; an
            // empty member list counts as offline.
            p2pUp && vm.chatMemberIds().any { id -> vm.isPeerOnline(id) }
        } else vm.isPeerOnline(item.key)
        // presenceTick is passed on so the row recomposes when presence may have changed.
        ChatHomeRow(item, online, presenceTick) { onOpen(item.key) }
    }
}
