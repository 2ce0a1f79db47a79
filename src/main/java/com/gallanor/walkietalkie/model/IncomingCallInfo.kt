package com.gallanor.walkietalkie.model

/** Caller of an incoming call and the conversation it belongs to. */
data class IncomingCallInfo(
    val callerId:   String,
    val callerName: String,
    val convKey:    String
)
