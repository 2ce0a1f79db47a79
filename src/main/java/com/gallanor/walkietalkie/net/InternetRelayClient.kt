/*
 * Wraps one WebSocket as a Transport: outgoing JSON is sent as text frames and voice bytes as
 * binary frames. Incoming frames go to the onText and onBinary callbacks, with binary payloads
 * copied into a new array. The target URI is fixed at construction, and close ends this instance.
 */
package com.gallanor.walkietalkie.net

import android.util.Log
import com.gallanor.walkietalkie.core.Transport
import java.net.URI
import java.net.URLEncoder
import java.nio.ByteBuffer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * 中繼房間的 WebSocket 連線：文字訊框為 WireMessage JSON，二進位訊框為 RelayVoiceStreamer 語音段。
 * 連到 `<url>/?room=<room>&pin=<pin>`；重連由引擎負責。
 */
class InternetRelayClient(
    url: String,
    room: String,
    pin: String?,
    private val onText: (String) -> Unit,
    private val onBinary: (ByteArray) -> Unit,
) : Transport {

    override val name = "relay"

    private val ws = object : WebSocketClient(
        // A bare "host:port" (LanDhcpDetector's suggestion) is a plain ws:// address.
        URI("${url.trimEnd('/').let { if ("://" in it) it else "ws://$it" }}/?room=${URLEncoder.encode(room, "UTF-8")}&pin=${URLEncoder.encode(pin.orEmpty(), "UTF-8")}")
    ) {
        override fun onOpen(handshakedata: ServerHandshake?) { Log.d(TAG, "open $uri") }
        override fun onMessage(message: String) = onText(message)
        // Copies the buffer's remaining bytes into a new array that the callback can keep.
        override fun onMessage(bytes: ByteBuffer) = onBinary(ByteArray(bytes.remaining()).also { bytes.get(it) })
        override fun onClose(code: Int, reason: String?, remote: Boolean) { Log.d(TAG, "closed $code $reason") }
        override fun onError(ex: Exception?) { Log.w(TAG, "relay error: ${ex?.message}") }
    }

    /**
     * Reflects only the live socket state, so it reads false before the handshake completes and
     * after any close.
     */
    override val isConnected: Boolean get() = ws.isOpen

    fun connect() = ws.connect()

    fun close() = ws.close()

    fun sendBinary(bytes: ByteArray) = ws.send(bytes)

    override fun send(json: String) = ws.send(json)

    companion object {
        private const val TAG = "InternetRelayClient"
    }
}
