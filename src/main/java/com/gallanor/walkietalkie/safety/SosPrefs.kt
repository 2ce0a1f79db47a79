/*
 * Keeps an optional SOS voice clip and its MIME type in a separate private SharedPreferences file,
 * storing the bytes as a base64 string.
 */
package com.gallanor.walkietalkie.safety

import android.content.Context
import android.util.Base64

/**
 * SOS 附帶語音訊息（本機 SharedPreferences，以 base64 儲存）。
 */
class SosPrefs(context: Context) {
    private val sp = context.applicationContext
        .getSharedPreferences("pich_sos", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_VOICE = "sos_voice"
        private const val KEY_VOICE_MIME = "sos_voice_mime"
    }

    /**
     * When nothing is stored, this falls back to "audio/opus".
     */
    var voiceMime: String
        get() = sp.getString(KEY_VOICE_MIME, "audio/opus") ?: "audio/opus"
        set(v) { sp.edit().putString(KEY_VOICE_MIME, v).apply() }

    /**
     * 語音訊息位元組；解碼失敗時回傳 null，寫入 null 或空陣列即清除。
     */
    var voiceBytes: ByteArray?
        get() {
            val s = sp.getString(KEY_VOICE, null) ?: return null
            // A stored string that is not valid base64 yields null, the same as having no clip.
            return runCatching { Base64.decode(s, Base64.NO_WRAP) }.getOrNull()
        }
        set(bytes) {
            // An empty array removes the key rather than storing an empty string, so the getter
            // then returns null.
            if (bytes == null || bytes.isEmpty()) {
                sp.edit().remove(KEY_VOICE).apply()
            } else {
                sp.edit().putString(KEY_VOICE, Base64.encodeToString(bytes, Base64.NO_WRAP)).apply()
            }
        }
}
