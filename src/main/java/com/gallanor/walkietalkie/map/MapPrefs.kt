/*
 * Stores per-device offline map settings in one private SharedPreferences file: import and
 * download progress flags, the centre of the near-me area, and switches for automatic near-me
 * downloads and the online OSM layer. Each getter returns a fixed default when the key is absent;
 * progress flags default to false and the three switches to true. Every call opens the file
 * through the application context, and setters write with apply, which saves to disk
 * asynchronously.
 */
package com.gallanor.walkietalkie.map

import android.content.Context
import android.content.SharedPreferences

/**
 * 離線地圖相關旗標（每台裝置，存於 SharedPreferences）。
 */
object MapPrefs {
    private const val PREFS = "pich_map"

    /** 已匯入內建 MBTiles。 */
    fun isBundledImported(ctx: Context) = sp(ctx).getBoolean("bundled_imported", false)
    /**
     * Passing false clears the flag, so the import can run again.
     */
    fun setBundledImported(ctx: Context, done: Boolean) =
        sp(ctx).edit().putBoolean("bundled_imported", done).apply()

    /** 低縮放層已下載。 */
    fun isLowZoomDone(ctx: Context) = sp(ctx).getBoolean("low_zoom_done", false)
    fun setLowZoomDone(ctx: Context, done: Boolean) =
        sp(ctx).edit().putBoolean("low_zoom_done", done).apply()

    /** 高縮放層已下載。 */
    fun isHighZoomDone(ctx: Context) = sp(ctx).getBoolean("high_zoom_done", false)
    fun setHighZoomDone(ctx: Context, done: Boolean) =
        sp(ctx).edit().putBoolean("high_zoom_done", done).apply()

    /** 街道層已下載。 */
    fun isStreetsZoomDone(ctx: Context) = sp(ctx).getBoolean("streets_zoom_done", false)
    fun setStreetsZoomDone(ctx: Context, done: Boolean) =
        sp(ctx).edit().putBoolean("streets_zoom_done", done).apply()

    /** 附近區域中心緯度（NaN = 未記錄）。 */
    fun getNearMeLat(ctx: Context): Double =
        java.lang.Double.longBitsToDouble(
            sp(ctx).getLong("near_me_lat_bits", java.lang.Double.doubleToRawLongBits(Double.NaN)),
        )

    /**
     * SharedPreferences has no double type, so coordinates are stored as the raw bits of the
     * double in a long; the default is the bits of NaN, which reads back as NaN.
     */
    fun getNearMeLon(ctx: Context): Double =
        java.lang.Double.longBitsToDouble(
            sp(ctx).getLong("near_me_lon_bits", java.lang.Double.doubleToRawLongBits(Double.NaN)),
        )

    /**
     * Both coordinates go into one edit so they are committed together.
     */
    fun setNearMeCenter(ctx: Context, lat: Double, lon: Double) {
        sp(ctx).edit()
            .putLong("near_me_lat_bits", java.lang.Double.doubleToRawLongBits(lat))
            .putLong("near_me_lon_bits", java.lang.Double.doubleToRawLongBits(lon))
            .apply()
    }

    /**
     * Requires both coordinates, so a centre with only one value stored counts as unset.
     */
    fun hasNearMeCenter(ctx: Context): Boolean {
        val lat = getNearMeLat(ctx)
        val lon = getNearMeLon(ctx)
        return !lat.isNaN() && !lon.isNaN()
    }

    /** 是否自動下載附近區域。 */
    fun isAutoNearMeEnabled(ctx: Context) = sp(ctx).getBoolean("auto_near_me", true)
    fun setAutoNearMeEnabled(ctx: Context, enabled: Boolean) =
        sp(ctx).edit().putBoolean("auto_near_me", enabled).apply()

    /** 自動下載附近區域時僅允許 Wi‑Fi。 */
    fun isAutoNearMeWifiOnly(ctx: Context) = sp(ctx).getBoolean("auto_near_me_wifi_only", true)
    fun setAutoNearMeWifiOnly(ctx: Context, wifiOnly: Boolean) =
        sp(ctx).edit().putBoolean("auto_near_me_wifi_only", wifiOnly).apply()

    /** 是否顯示線上 OSM 圖層。 */
    fun isOnlineOsmEnabled(ctx: Context) = sp(ctx).getBoolean("online_osm", true)
    fun setOnlineOsmEnabled(ctx: Context, enabled: Boolean) =
        sp(ctx).edit().putBoolean("online_osm", enabled).apply()

    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
