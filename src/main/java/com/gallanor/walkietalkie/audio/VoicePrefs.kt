package com.gallanor.walkietalkie.audio

import android.content.Context

/** 語音輸出路由偏好（擴音／聽筒／藍牙耳機）。 */
object VoicePrefs {
    private const val PREFS = "pich_voice"
    private const val KEY_OUTPUT_ROUTE = "output_route"

    /** 未設定時為聽筒。 */
    fun getOutputRoute(ctx: Context): VoiceAudioRoute.OutputRoute =
        VoiceAudioRoute.OutputRoute.valueOf(sp(ctx).getString(KEY_OUTPUT_ROUTE, null) ?: "EARPIECE")

    fun setOutputRoute(ctx: Context, route: VoiceAudioRoute.OutputRoute) =
        sp(ctx).edit().putString(KEY_OUTPUT_ROUTE, route.name).apply()

    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
