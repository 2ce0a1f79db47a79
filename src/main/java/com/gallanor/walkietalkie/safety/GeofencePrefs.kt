/*
 * Keeps the fence settings in a private SharedPreferences file, and each property reads or writes
 * that file on every access with no caching. Writes use apply, so disk writes are asynchronous,
 * but later reads see the new value at once.
 */
package com.gallanor.walkietalkie.safety

import android.content.Context
import android.content.SharedPreferences

/**
 * 活動圍籬設定（SharedPreferences-based）。
 *  - enabled：啟用圍籬檢查。
 *  - 中心座標與半徑（100–5000 公尺，預設 500）。
 */
class GeofencePrefs(context: Context) {
    /**
     * The application context is used, so holding this object does not retain an Activity.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("pich_geofence", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = sp.getBoolean(KEY_ENABLED, false)
        set(v) { sp.edit().putBoolean(KEY_ENABLED, v).apply() }

    var centerLat: Double?
        get() = if (sp.contains(KEY_LAT)) sp.getFloat(KEY_LAT, 0f).toDouble() else null
        set(v) {
            // Setting null removes the key, and lat and lon are stored separately; the monitor
            // counts a centre only when both keys exist.
            sp.edit().run { if (v == null) remove(KEY_LAT) else putFloat(KEY_LAT, v.toFloat()); apply() }
        }

    var centerLon: Double?
        get() = if (sp.contains(KEY_LON)) sp.getFloat(KEY_LON, 0f).toDouble() else null
        set(v) {
            sp.edit().run { if (v == null) remove(KEY_LON) else putFloat(KEY_LON, v.toFloat()); apply() }
        }

    var radiusMeters: Int
        get() = sp.getInt(KEY_RADIUS, 500)
        set(v) { sp.edit().putInt(KEY_RADIUS, v.coerceIn(100, 5000)).apply() }

    companion object {
        private const val KEY_ENABLED = "enabled"
        private const val KEY_LAT = "lat"
        private const val KEY_LON = "lon"
        private const val KEY_RADIUS = "radius"
    }
}
