/*
 * Reads and writes per-device relay settings and mode flags in one private SharedPreferences file,
 * which is looked up through the application context on every call. When a key is missing, each
 * getter falls back to its default: the loopback URL, the default room, an empty PIN, a mesh TTL
 * of 3, a pause time of 0 and false for every flag. Setters use apply, so the disk write is
 * asynchronous, but a read in the same process right after a write already sees the new value.
 */
package com.gallanor.walkietalkie.net

import android.content.Context
import android.content.SharedPreferences

/**
 * 中繼與模式旗標（每台裝置，存於 SharedPreferences）。
 */
object RelayPrefs {
    private const val PREFS = "pich_relay"
    private const val DEFAULT_URL = "ws://127.0.0.1:8080"
    private const val DEFAULT_ROOM = "pich"

    /**
     * The elvis branch only satisfies the platform return type's nullability, because a missing
     * key already yields DEFAULT_URL.
     */
    fun getUrl(ctx: Context): String = sp(ctx).getString("url", DEFAULT_URL) ?: DEFAULT_URL
    fun getRoom(ctx: Context): String = sp(ctx).getString("room", DEFAULT_ROOM) ?: DEFAULT_ROOM
    /**
     * Writes URL and room through one editor, so both change in a single commit.
     */
    fun save(ctx: Context, url: String, room: String) =
        sp(ctx).edit().putString("url", url).putString("room", room).apply()

    /** 房間 PIN；空白 = 未設定。 */
    fun getRoomPin(ctx: Context): String = sp(ctx).getString("room_pin", "") ?: ""
    /**
     * Saving an empty string puts the room back into the no-PIN state.
     */
    fun setRoomPin(ctx: Context, pin: String) = sp(ctx).edit().putString("room_pin", pin).apply()

    /** 網狀轉發跳數（新訊息的 TTL）。 */
    fun getMeshTtl(ctx: Context): Int = sp(ctx).getInt("mesh_ttl", 3)
    fun setMeshTtl(ctx: Context, ttl: Int) = sp(ctx).edit().putInt("mesh_ttl", ttl).apply()

    fun isOnboardingDone(ctx: Context) = sp(ctx).getBoolean("onboarding_done", false)
    fun setOnboardingDone(ctx: Context, done: Boolean) = sp(ctx).edit().putBoolean("onboarding_done", done).apply()

    fun isOfflineMode(ctx: Context) = sp(ctx).getBoolean("offline_mode", false)
    fun setOfflineMode(ctx: Context, enabled: Boolean) = sp(ctx).edit().putBoolean("offline_mode", enabled).apply()

    /** 離線模式下仍保留的輔助中繼路徑。 */
    fun isAuxEnabled(ctx: Context) = sp(ctx).getBoolean("aux_enabled", false)
    fun setAuxEnabled(ctx: Context, enabled: Boolean) = sp(ctx).edit().putBoolean("aux_enabled", enabled).apply()

    fun isMeshBridgeEnabled(ctx: Context) = sp(ctx).getBoolean("mesh_bridge", false)
    fun setMeshBridgeEnabled(ctx: Context, enabled: Boolean) = sp(ctx).edit().putBoolean("mesh_bridge", enabled).apply()

    /** 自動中繼強制開橋前，使用者自己的橋接設定。 */
    fun getMeshBridgeUserPref(ctx: Context) = sp(ctx).getBoolean("mesh_bridge_user", false)
    /**
     * Kept apart from mesh_bridge, so a forced bridge setting and the user's saved choice can
     * differ and the choice can be restored later.
     */
    fun setMeshBridgeUserPref(ctx: Context, enabled: Boolean) = sp(ctx).edit().putBoolean("mesh_bridge_user", enabled).apply()

    fun isStayBehind(ctx: Context) = sp(ctx).getBoolean("stay_behind", false)
    fun setStayBehind(ctx: Context, enabled: Boolean) = sp(ctx).edit().putBoolean("stay_behind", enabled).apply()

    fun isMixedTeamMode(ctx: Context) = sp(ctx).getBoolean("mixed_team", false)
    fun setMixedTeamMode(ctx: Context, enabled: Boolean) = sp(ctx).edit().putBoolean("mixed_team", enabled).apply()

    fun isAutoBackgroundRelayEnabled(ctx: Context) = sp(ctx).getBoolean("auto_bg_relay", false)
    fun setAutoBackgroundRelayEnabled(ctx: Context, enabled: Boolean) =
        sp(ctx).edit().putBoolean("auto_bg_relay", enabled).apply()

    /** 自動中繼暫停至此時間（毫秒）；0 = 未暫停。 */
    fun getAutoRelayPauseUntil(ctx: Context): Long = sp(ctx).getLong("auto_relay_pause_until", 0L)
    /**
     * Takes an absolute timestamp in milliseconds, not a duration; writing 0 clears the pause.
     */
    fun setAutoRelayPauseUntil(ctx: Context, untilMs: Long) =
        sp(ctx).edit().putLong("auto_relay_pause_until", untilMs).apply()

    /**
     * Using applicationContext means an Activity can be passed without affecting which preferences
     * file is used. Android caches SharedPreferences instances by name, so repeated lookups are
     * cheap.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
