/*
 * Holds one chat entry, in either direction; text, imageBytes and voiceBytes all default to null,
 * so each message carries only the payloads supplied.
 */
package com.gallanor.walkietalkie.model

/**
 * Without explicit values, a message counts as sent, belongs to "group" and is no separator.
 */
data class ChatMessage(
    val id:         String,
    val senderId:   String,
    val senderName: String,
    val fromMe:     Boolean,
    val type:       MsgType,
    val timestamp:  Long,
    val text:       String?     = null,
    val imageBytes: ByteArray?  = null,
    val voiceBytes: ByteArray?  = null,
    val status:     String      = "sent",
    val convKey:    String      = "group",
    val isSeparator: Boolean     = false
)
