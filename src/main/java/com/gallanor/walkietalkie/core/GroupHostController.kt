/*
 * Runs one hosting session for a Wi-Fi group. A start call pauses automatic relaying and creates a
 * group unless this device already owns one. It then launches one coroutine that waits for group
 * ownership and runs discover-and-invite rounds. The coroutine and stop both write the hosting and
 * status flows, and each start cancels the previous coroutine before launching a new one.
 */
package com.gallanor.walkietalkie.core

import android.content.Context
import android.util.Log
import com.gallanor.walkietalkie.net.RelayPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 建立群組（或沿用既有的 GO 身分）後，反覆 [Callbacks.discoverPeers] 並對每台 peer 呼叫 [Callbacks.connectTo]
 * （同一台至少間隔數秒），直到群組語音就緒、建群逾時或輪數用盡。
 */
class GroupHostController(
    private val scope: CoroutineScope,
    private val context: Context,
    private val callbacks: Callbacks,
) {
    /**
     * Implemented by the caller: the controller only polls these queries and fires these actions.
     * After calling discoverPeers it waits, then reads the results from discoveredPeers.
     */
    interface Callbacks {
        fun isWifiConnected(): Boolean
        fun isGroupOwner(): Boolean
        fun goServerListening(): Boolean
        fun localVoiceSocketUp(): Boolean
        fun goTcpPeerCount(): Int
        fun discoveredPeers(): List<PeerEntry>
        fun discoverPeers()
        fun connectTo(address: String)
        fun createGroup()
    }

    data class PeerEntry(val name: String, val address: String)

    private val _hosting = MutableStateFlow(false)
    /**
     * True from a start call until the coroutine times out, reaches voice readiness or runs out of
     * rounds, or until stop is called.
     */
    val hosting: StateFlow<Boolean> = _hosting.asStateFlow()
    /**
     * 組隊／掃描／連線提示；僅在內容變更時更新。
     */
    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    private fun setStatus(text: String) {
        if (_status.value != text) _status.value = text
    }

    private var job: Job? = null
    /** peer address → 上次呼叫 [Callbacks.connectTo] 的時間戳 */
    private val invitedAt = mutableMapOf<String, Long>()

    fun startHostAndInviteAll() {
        // Cancelling any earlier run and clearing the invite times makes each start treat every
        // peer as not yet invited.
        job?.cancel()
        invitedAt.clear()
        RelayPrefs.setAutoRelayPauseUntil(context, System.currentTimeMillis() + HOST_PAUSE_AUTO_RELAY_MS)
        _hosting.value = true
        if (callbacks.isWifiConnected() && callbacks.isGroupOwner()) {
            setStatus("已是主機，正在搜尋並邀請…")
        } else {
            setStatus("正在建立群組…")
            callbacks.createGroup()
        }
        // Both wait loops use suspending delays, so cancelling this job from stop or a new start
        // ends it at the next delay.
        job = scope.launch {
            var ownerWait = 0
            // Polls every 500 ms for up to 15 s, and the status shows the elapsed seconds at 2 s,
            // 4 s and so on up to 14 s.
            while (isActive && ownerWait < 15_000 && !(callbacks.isWifiConnected() && callbacks.isGroupOwner())) {
                delay(500)
                ownerWait += 500
                if (ownerWait % 2000 == 0) setStatus("建立群組中（${ownerWait / 1000}s）…")
            }
            // Checks ownership again, because the loop may also have ended on the 15 s limit.
            if (!callbacks.isWifiConnected() || !callbacks.isGroupOwner()) {
                setStatus("建群逾時，請再按一次「建立群組並邀請」")
                _hosting.value = false
                return@launch
            }
            setStatus("主機就緒，搜尋附近手機…")
            var round = 0
            while (
                isActive &&
                    round < MAX_ROUNDS
            ) {
                round++
                callbacks.discoverPeers()
                delay(1200)
                val peers = callbacks.discoveredPeers()
                val now = System.currentTimeMillis()
                if (peers.isEmpty()) {
                    setStatus("搜尋中…請讓其他人開啟 App（第 $round 輪）")
                } else {
                    setStatus("發現 ${peers.size} 台，正在邀請…")
                    for (p in peers) {
                        val prev = invitedAt[p.address]
                        // Skips a peer invited less than 5 s ago. The value of now is read once
                        // per round, before any invites, so the 1800 ms pauses between invites do
                        // not move it.
                        if (prev != null && now - prev < REINVITE_MS) continue
                        callbacks.connectTo(p.address)
                        invitedAt[p.address] = now
                        Log.d(TAG, "invite ${p.name}")
                        delay(1800)
                    }
                }
                val n = callbacks.goTcpPeerCount()
                val total = 1 + n
                val fwdReady = callbacks.goServerListening() || callbacks.localVoiceSocketUp()
                // Finishes once at least one TCP peer is counted and the local voice socket is up.
                // With n = 2 the status reports 3 devices, because total counts this one.
                if (n >= 1 && callbacks.localVoiceSocketUp()) {
                    setStatus("群組語音就緒（${total} 台可對講）")
                    _hosting.value = false
                    return@launch
                }
                // Conditions are checked in order, so joined peers take priority over the
                // server-listening hint.
                setStatus(
                    when {
                        n > 0 -> "Wi‑Fi 已有人加入，語音通道建立中（${total} 台）…"
                        fwdReady -> "請讓其他人接受系統邀請（語音伺服器已開）"
                        else -> "請讓其他人開啟 App 並接受邀請"
                    },
                )
                delay(2500)
            }
            _hosting.value = false
            // Replaces the final status only if it is blank or still mentions inviting or
            // searching. The voice-channel-in-progress message from the last round is left as it
            // is.
            if (_status.value.isBlank() || _status.value.contains("邀請") || _status.value.contains("搜尋")) {
                setStatus("邀請結束；若仍無人加入請再試一次")
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        _hosting.value = false
        // Clearing the status resets it to the same empty value it starts with.
        setStatus("")
        invitedAt.clear()
    }

    companion object {
        private const val TAG = "GroupHostController"
        /**
         * Each round waits at least 1200 + 2500 ms, so 40 rounds last at least about 148 s, plus
         * 1800 ms for each invite sent.
         */
        private const val MAX_ROUNDS = 40
        private const val REINVITE_MS = 5_000L
        /** 主持期間暫停自動中繼的時長 */
        private const val HOST_PAUSE_AUTO_RELAY_MS = 10 * 60 * 1000L
    }

}
