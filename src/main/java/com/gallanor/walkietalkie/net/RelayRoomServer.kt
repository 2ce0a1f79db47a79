/*
 * Runs a WebSocket server that tags each connection at handshake with a room|pin key. Every text
 * or binary frame it receives is re-sent to the other connections that carry the same key. No
 * per-room state is kept: membership is recomputed from the live connection list on each message,
 * so a closed socket simply stops matching.
 */
package com.gallanor.walkietalkie.net

import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * 小型 WebSocket 房間中繼：依握手查詢字串的 (room, pin) 分組，
 * 每個文字／二進位訊框轉送給同房間的其他成員。
 */
class RelayRoomServer(port: Int, host: String = "0.0.0.0", private val onStarted: () -> Unit = {}) :
    WebSocketServer(InetSocketAddress(host, port)) {

    // Lets the port be rebound soon after a restart, while the old socket may still be in
    // TIME_WAIT. The flag has to be set before start, and setting it during construction
    // guarantees that.
    init { isReuseAddr = true }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        // A missing room or pin becomes an empty string, so clients on room a that send no pin all
        // share the key "a|". Example: /?room=a&pin=7 gives the key "a|7".
        val query = URI(handshake.resourceDescriptor).rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        conn.setAttachment("${query["room"].orEmpty()}|${query["pin"].orEmpty()}")
    }

    override fun onMessage(conn: WebSocket, message: String) = broadcast(message, roomMates(conn))

    override fun onMessage(conn: WebSocket, message: ByteBuffer) = broadcast(message, roomMates(conn))

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onStart() = onStarted()

    // Matches attachments by string equality and excludes the sender by identity, so a sender
    // never receives its own frame back.
    private fun roomMates(conn: WebSocket): List<WebSocket> =
        connections.filter { it !== conn && it.getAttachment<String>() == conn.getAttachment<String>() }
}
