/*
 * Reads text aloud through the platform text-to-speech engine in Traditional Chinese over the
 * voice-communication audio stream. The engine starts asynchronously: its init callback sets the
 * language and audio attributes and only then raises ready. Until that point, and again after
 * release, speak drops any text it is given.
 */
package com.gallanor.walkietalkie.audio

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 本機 TTS 朗讀（繁體中文），播放前先啟用語音音訊路由。
 */
class VoiceAnnouncer(context: Context) {

    private val appContext = context.applicationContext
    private var tts: TextToSpeech? = null
    private val ready = AtomicBoolean(false)

    init {
        tts = TextToSpeech(appContext) { status ->
            if (status != TextToSpeech.SUCCESS) {
                Log.w(TAG, "TTS init failed status=$status")
                return@TextToSpeech
            }
            tts?.language = Locale.TRADITIONAL_CHINESE
            tts?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            ready.set(true)
        }
    }

    /** 朗讀文字（加入佇列）；TTS 尚未就緒時略過。 */
    fun speak(text: String) {
        if (text.isBlank()) return
        val engine = tts ?: return
        if (!ready.get()) return
        // The route is activated only for text that is spoken.
        VoiceAudioRoute.activate(appContext)
        // QUEUE_ADD places the text behind any speech already playing, and the nanosecond
        // timestamp gives each utterance its own id.
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, "pich-msg-${System.nanoTime()}")
    }

    fun stop() {
        runCatching { tts?.stop() }
    }

    fun release() {
        stop()
        runCatching { tts?.shutdown() }
        tts = null
        ready.set(false)
    }

    companion object {
        private const val TAG = "VoiceAnnouncer"
    }
}
