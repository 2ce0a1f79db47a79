package com.gallanor.walkietalkie.core

import android.util.Log
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.model.WireMessage
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * 多跳網狀路由：在所有 transport 之間做「泛洪 + 去重」。
 *
 * 任一台收到新訊息就會以 forwarded() 產生轉發副本（回傳 null 則不轉發），
 * 往除了來源外的所有 transport 廣播一次。
 *
 * VOICE_CLIP / VOICE_STREAM / AUDIO_FRAME / IMAGE 僅在 allowVoiceForward() 為 true 時轉發。
 */
class MeshRouter(
    private val selfId: String,
    private val onMessage: (WireMessage) -> Unit,
    /** 為 true 時才轉發 VOICE_CLIP / VOICE_STREAM / AUDIO_FRAME / IMAGE */
    private val allowVoiceForward: () -> Boolean = { false },
) {
    private val transports = Collections.synchronizedList(mutableListOf<Transport>())
    private val seen = SeenCache()
    private val seenLock = Any()
    private val forwardedCount = AtomicInteger(0)
    private val droppedCount = AtomicInteger(0)

    fun addTransport(t: Transport) { transports.add(t) }
    fun removeTransport(t: Transport) { transports.remove(t) }
    fun clearTransports() { transports.clear() }

    fun stats(): Pair<Int, Int> = forwardedCount.get() to droppedCount.get()

    /**
     * 由本機 UI 發出新訊息：先記入本機去重表，再廣播到所有 transport。
     * 使用 originate 時沒有來源 transport，全部 transport 都廣播。
     */
    fun originate(message: WireMessage): Boolean {
        // Marking first makes echoes of our own message from neighbours count as duplicates.
        markSeen(message.id)
        return broadcast(message, except = null)
    }

    /**
     * 接收到 JSON 字串：
     *  1. decode → 失敗就丟掉
     *  2. 是自己發的（senderId 是 self） → 丟掉避免回聲
     *  3. 已見過 → 丟掉
     *  4. 標記已見 + 通知 UI 層
     *  5. 若值得轉發 → 建立 forwarded() 副本 → 廣播到「除來源外」所有 transports
     */
    fun handleIncoming(raw: String, source: Transport) {
        val msg = runCatching { WireMessage.fromJson(raw) }.getOrNull() ?: return
        if (msg.senderId == selfId) return  // 自己的訊息不再處理
        // A message ID is handled once; repeats arriving by other paths are counted as dropped.
        // Checked and marked under one lock, so two transports delivering it at once pass it once;
        // marked before onMessage and forwarding, so a copy coming back during the broadcast is
        // treated as seen.
        if (synchronized(seenLock) { isSeen(msg.id).also { if (!it) markSeen(msg.id) } }) {
            droppedCount.incrementAndGet()
            return
        }
        onMessage(msg)
        if (!shouldForward(msg.type)) {
            droppedCount.incrementAndGet()
            return
        }
        // A null copy from forwarded() stops flooding here; the message was still delivered
        // locally.
        val forwarded = msg.forwarded() ?: run {
            droppedCount.incrementAndGet()
            return
        }
        forwardedCount.incrementAndGet()
        // Never sent back on the transport it arrived on.
        broadcast(forwarded, except = source)
    }

    private fun shouldForward(type: MsgType): Boolean = when (type) {
        MsgType.TEXT, MsgType.TELEMETRY, MsgType.ACK, MsgType.RALLY, MsgType.RALLY_CALL,
        MsgType.CALL_REQUEST, MsgType.CALL_CANCEL, MsgType.SOS -> true
        // These types follow the callback, read again on every message.
        MsgType.VOICE_CLIP, MsgType.VOICE_STREAM, MsgType.AUDIO_FRAME, MsgType.IMAGE -> allowVoiceForward()
    }

    /**
     * 廣播到所有 transport（除了 except），回傳「是否成功交付給至少一個 transport」。
     */
    private fun broadcast(m: WireMessage, except: Transport?): Boolean {
        val json = m.toJson()
        var anyOk = false
        // Iterating a synchronized list requires holding its lock; add and remove wait until the
        // broadcast ends.
        synchronized(transports) {
            for (t in transports) {
                if (t === except) continue
                if (!t.isConnected) continue
                // ACK messages skip only the transport named "meshtastic"; others still get them.
                if (m.type == MsgType.ACK && t.name == "meshtastic") continue // ACK 不經 meshtastic 送出
                // One failing transport is logged and skipped; the result is true if any send
                // succeeded.
                runCatching { t.send(json) }
                    .onSuccess { anyOk = true }
                    .onFailure { Log.w(TAG, "send via ${t.name} failed: ${it.message}") }
            }
        }
        return anyOk
    }

    private fun isSeen(id: String): Boolean = synchronized(seenLock) { seen.containsKey(id) }
    private fun markSeen(id: String) = synchronized(seenLock) { seen[id] = true }

    companion object {
        private const val TAG = "MeshRouter"
        internal const val MAX_SEEN = 512
    }
}
