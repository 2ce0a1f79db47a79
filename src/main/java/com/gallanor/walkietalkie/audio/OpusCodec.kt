/*
 * Wraps one Concentus Opus encoder and one decoder for 16 kHz mono speech, turning 20 ms PCM
 * frames into packets and back. Both directions write into reused scratch buffers and return fresh
 * copies, so a caller may keep a result while the next call overwrites the buffer. The decoder
 * carries state from packet to packet, so packets should be fed in arrival order, with decodePlc
 * called in place of each missing one.
 */
package com.gallanor.walkietalkie.audio

import android.util.Log
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder

/**
 * 輕量 Opus 編解碼器（voip 模式，適合語音），基於 Concentus 純 Java 實作。
 *
 * - 輸入/輸出皆為 20ms 單聲道 16-bit PCM 訊框（320 sample @ 16kHz）。
 * - encode：PCM ShortArray → Opus 封包，內建 Inband FEC，可在丟包時由下一封包修復上一封包。
 * - decode：Opus 封包 → PCM ShortArray；於封包遺失時以 decodePlc() 做丟包隱藏（PLC）以補平音訊縫隙。
 * - 物件非執行緒安全：編碼與解碼各只應由單一執行緒呼叫，需要時外部自行同步。
 */
class OpusCodec(
    sampleRate: Int = SAMPLE_RATE,
    val frameSamples: Int = sampleRate / 50, // 20ms 一幀
) {
    private val encoder: OpusEncoder =
        OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            bitrate = 36_000          // ~36 kbps
            complexity = 5            // 平衡 CPU 與品質
            useVBR = true
            useInbandFEC = true       // 內嵌前幀資訊，抗丟包
            packetLossPercent = 30    // 告知編碼器預期丟包率以加強 FEC
        }

    private val decoder: OpusDecoder = OpusDecoder(sampleRate, 1)

    private val encodeBuffer = ByteArray(MAX_PACKET)
    private val decodeBuffer = ShortArray(frameSamples)

    /** 編碼一幀 PCM；失敗回傳 null。 */
    fun encode(pcm: ShortArray): ByteArray? = try {
        // Only the first frameSamples samples of pcm are read, so with the defaults a 320-sample
        // frame (16000 / 50) is expected, and the returned byte count sets the size of the copy.
        val len = encoder.encode(pcm, 0, frameSamples, encodeBuffer, 0, encodeBuffer.size)
        encodeBuffer.copyOf(len)
    } catch (e: Exception) {
        Log.w(TAG, "encode failed: ${e.message}")
        null
    }

    /** 解碼一封包 Opus；失敗回傳 null。回傳解出的 PCM 樣本。 */
    fun decode(packet: ByteArray): ShortArray? = try {
        val n = decoder.decode(packet, 0, packet.size, decodeBuffer, 0, frameSamples, false)
        // A full frame still goes through copyOf, so the caller never holds the shared
        // decodeBuffer.
        if (n == frameSamples) decodeBuffer.copyOf() else decodeBuffer.copyOf(n)
    } catch (e: Exception) {
        Log.w(TAG, "decode failed: ${e.message}")
        null
    }

    /** 丟包隱藏：以「無封包」觸發解碼器產生一幀平滑音訊以填補縫隙；失敗回傳 null。 */
    fun decodePlc(): ShortArray? = try {
        // An empty packet with the FEC flag set makes the decoder produce a frame of its own, and
        // a count of zero or less is reported as null.
        val n = decoder.decode(ByteArray(0), 0, 0, decodeBuffer, 0, frameSamples, true)
        if (n > 0) decodeBuffer.copyOf(n) else null
    } catch (e: Exception) {
        Log.w(TAG, "plc failed: ${e.message}")
        null
    }

    companion object {
        private const val TAG = "OpusCodec"
        const val SAMPLE_RATE = 16_000
        private const val MAX_PACKET = 1275 // Opus 單幀封包上限
    }
}
