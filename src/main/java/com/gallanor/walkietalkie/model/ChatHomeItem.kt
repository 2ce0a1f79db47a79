package com.gallanor.walkietalkie.model

/** One row in the chats home screen. */
data class ChatHomeItem(
    val key:       String,
    val title:     String,
    val preview:   String,
    val timestamp: Long,
    val unread:    Int
)
