/*
 * Lists connection states as plain values, with no data or transitions attached.
 */
package com.gallanor.walkietalkie.model

enum class ConnectionState {
    IDLE,
    DISCOVERING,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    ERROR
}
