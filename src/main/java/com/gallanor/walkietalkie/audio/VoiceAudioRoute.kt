/*
 * Holds the audio mode shared by the voice features. Entering puts the AudioManager into
 * communication mode, takes transient focus and applies the preferred output, and leaving undoes
 * these steps. currentRoute holds the chosen output, and activated records whether a change should
 * reach the hardware. While inactive, setRoute only stores the choice, and the next activate
 * reloads the route from VoicePrefs.
 */
package com.gallanor.walkietalkie.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log

/**
 * 語音模式共用的音訊路由與 Audio Focus 管理。
 * 輸出路由控制擴音/聽筒/藍牙耳機的切換。
 */
object VoiceAudioRoute {
    private const val TAG = "VoiceAudioRoute"

    enum class OutputRoute { SPEAKER, EARPIECE, BLUETOOTH }

    private var focusRequest: AudioFocusRequest? = null

    @Volatile
    private var activated = false

    @Volatile
    private var currentRoute = OutputRoute.EARPIECE

    val route: OutputRoute
        get() = currentRoute

    /**
     * Returns the route that would actually play, which can differ from the stored one when
     * Bluetooth audio is missing.
     */
    fun setRoute(context: Context, route: OutputRoute): OutputRoute {
        currentRoute = route
        if (activated) applyRoute(context, route)
        return effectiveRoute(context, route)
    }

    /** 進入語音功能：切換為語音通訊模式、取得 Audio Focus 並套用偏好的輸出路由。 */
    fun activate(context: Context) {
        val route = VoicePrefs.getOutputRoute(context)
        currentRoute = route
        activated = true
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        requestFocus(am)
        applyRoute(context, route)
    }

    fun deactivate(context: Context) {
        activated = false
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Focus is abandoned with the same request object that was granted, then cleared so a
        // second deactivate skips this step.
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
        focusRequest = null
        stopBluetoothSco(am)
        am.mode = AudioManager.MODE_NORMAL
        am.isSpeakerphoneOn = false
    }

    fun isSpeakerRoute(): Boolean = currentRoute == OutputRoute.SPEAKER

    private fun requestFocus(am: AudioManager) {
        // Transient focus without delayed gain means the request is either granted at once or not
        // at all.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAcceptsDelayedFocusGain(false)
            .setWillPauseWhenDucked(false)
            .build()
        focusRequest = request
        am.requestAudioFocus(request)
    }

    private fun applyRoute(context: Context, requested: OutputRoute) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val effective = effectiveRoute(context, requested)
        when (effective) {
            OutputRoute.BLUETOOTH -> {
                am.isSpeakerphoneOn = false
                startBluetoothSco(am)
            }
            OutputRoute.SPEAKER -> {
                stopBluetoothSco(am)
                am.isSpeakerphoneOn = true
            }
            OutputRoute.EARPIECE -> {
                stopBluetoothSco(am)
                am.isSpeakerphoneOn = false
            }
        }

        // Storing the effective value means a request for BLUETOOTH with no headset leaves route
        // reporting EARPIECE.
        currentRoute = effective
        Log.d(TAG, "route=$effective requested=$requested")
    }

    /** 要求藍牙但沒有可用的藍牙音訊時退回聽筒。 */
    private fun effectiveRoute(context: Context, requested: OutputRoute): OutputRoute {
        if (requested != OutputRoute.BLUETOOTH) return requested
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Any one of SCO on, A2DP on or SCO available off call keeps BLUETOOTH; for example, a
        // connected A2DP headset keeps the request even while SCO is off.
        return if (am.isBluetoothScoOn || am.isBluetoothA2dpOn || am.isBluetoothScoAvailableOffCall)
            requested
        else
            OutputRoute.EARPIECE
    }

    private fun startBluetoothSco(am: AudioManager) {
        // Exceptions from the SCO calls are caught by runCatching, and the caller still logs the
        // route as BLUETOOTH.
        runCatching {
            am.startBluetoothSco()
            @Suppress("DEPRECATION")
            am.isBluetoothScoOn = true
        }
    }

    private fun stopBluetoothSco(am: AudioManager) {
        runCatching {
            // SCO is stopped only when it is reported on, so the speaker and earpiece branches can
            // call this every time.
            if (am.isBluetoothScoOn) {
                am.stopBluetoothSco()
                @Suppress("DEPRECATION")
                am.isBluetoothScoOn = false
            }
        }
    }
}
