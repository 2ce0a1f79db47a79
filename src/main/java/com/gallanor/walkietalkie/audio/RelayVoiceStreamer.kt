/*
 * Encodes recorded frames into Opus and gathers the packets into a length-prefixed byte stream
 * that is handed off in chunks on a timer. The recording thread calls feedPcmFrame while an IO
 * coroutine calls flush every FLUSH_MS, and both reach buffer and output only under the instance
 * lock. start must come before feeding, because frames that arrive while the streamer is inactive
 * are dropped.
 */
package com.gallanor.walkietalkie.audio

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Relay 群聊代播的編碼端：把錄到的 PCM 訊框 Opus 編碼，並以「長度前綴 (uint16) + 封包」格式
 * 累積成小段，每 [FLUSH_MS] 透過 [onChunk] 送出一段二進位。
 *
 * 蒐集執行緒（錄音）呼叫 [feedPcmFrame]；內部有 timer 定時 flush。
 */
class RelayVoiceStreamer(private val onChunk: (ByteArray) -> Unit) {

    private val codec = OpusCodec()
    private val frameSamples = codec.frameSamples
    private val scope = CoroutineScope(Dispatchers.IO)

    private var buffer = ByteArrayOutputStream()
    private var output: DataOutputStream? = null
    @Volatile private var active = false
    private var flushJob: Job? = null

    fun start() {
        if (active) return
        active = true
        buffer = ByteArrayOutputStream()
        output = DataOutputStream(buffer)
        flushJob = scope.launch {
            while (isActive && active) {
                delay(FLUSH_MS)
                flush()
            }
        }
    }

    /** 餵入一幀錄音 PCM；內部編碼並累積。 */
    fun feedPcmFrame(frame: ShortArray) {
        if (!active) return
        val packet = codec.encode(frame) ?: return
        synchronized(this) {
            // DataOutputStream writes the length as two big-endian bytes, so a reader alternates
            // between length and packet; 250 ms of 20 ms frames gives 12 or 13 such records per
            // chunk.
            output?.writeShort(packet.size)
            output?.write(packet)
        }
    }

    /** 停止並送出最後一段。 */
    fun stop() {
        active = false
        flushJob?.cancel()
        flushJob = null
        // The last flush runs after the timer is cancelled, so frames fed since the last tick are
        // still sent.
        flush()
        output = null
        buffer = ByteArrayOutputStream()
    }

    private fun flush() {
        val bytes = synchronized(this) {
            runCatching { output?.flush() }
            val data = buffer.toByteArray()
            buffer = ByteArrayOutputStream()
            output = DataOutputStream(buffer)
            data
        }
        // Chunks of 8 bytes or fewer are never sent; an interval with no encoded frames yields 0
        // bytes, and onChunk is not called.
        if (bytes.size > 8) {
            try { onChunk(bytes) } catch (e: Exception) { Log.w(TAG, "chunk send failed: ${e.message}") }
        }
    }

    companion object {
        private const val TAG = "RelayVoiceStreamer"
        const val MIME = "audio/opus"
        const val FLUSH_MS = 250L // 每 250ms 一段
    }
}
