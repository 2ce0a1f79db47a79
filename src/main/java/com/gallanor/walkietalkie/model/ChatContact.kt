package com.gallanor.walkietalkie.model

/** A known peer in the contact book. */
data class ChatContact(
    val sid:  String,
    val name: String,
    val code: String = sid.replace("-", "").take(6).uppercase()
)
