/*
 * Checks whether a position is outside a configured circular fence and turns a violation into a
 * throttled warning line. status reads the enabled flag, centre and radius from GeofencePrefs and
 * measures the distance to the centre with Location.distanceBetween. shouldAlert builds on status
 * and keeps the last warning time only in memory, so the cooldown is per instance.
 */
package com.gallanor.walkietalkie.safety

import android.location.Location

/**
 * 活動圍籬檢查。僅在啟用且設定中心後才會進行檢查。
 * 違規條件：當前位置超出中心 radiusMeters。
 * 為避免頻繁警示，兩次提示字串之間至少間隔 60 秒。
 */
class GeofenceMonitor(private val prefs: GeofencePrefs) {

    /** 回傳當前狀態。 */
    fun status(lat: Double, lon: Double): Status {
        val centerLat = prefs.centerLat
        val centerLon = prefs.centerLon
        // When disabled or missing a centre, status reports inside with distance 0, so no
        // violation is seen; hasCenter still tells whether a centre is stored.
        if (!prefs.enabled || centerLat == null || centerLon == null) {
            return Status(inside = true, distanceM = 0f, radiusM = prefs.radiusMeters,
                enabled = prefs.enabled, hasCenter = centerLat != null && centerLon != null)
        }
        val results = FloatArray(1)
        // distanceBetween writes the distance in metres into results[0].
        Location.distanceBetween(lat, lon, centerLat, centerLon, results)
        val distance = results[0]
        val radius = prefs.radiusMeters.toFloat()
        // A distance exactly equal to the radius still counts as inside.
        return Status(
            inside = distance <= radius,
            distanceM = distance,
            radiusM = radius.toInt(),
            enabled = true,
            hasCenter = true
        )
    }

    /**
     * 若超界且距上次提醒已達 60 秒，回傳一行通知文字；否則 null。
     */
    fun shouldAlert(lat: Double, lon: Double, deviceName: String): String? {
        val s = status(lat, lon)
        if (!s.enabled || !s.hasCenter || s.inside) return null
        val now = System.currentTimeMillis()
        // lastAlertAt starts at 0, so with a normal clock the first violation passes.
        if (now - lastAlertAt < ALERT_COOLDOWN_MS) return null
        // The timestamp is updated only when text is returned, so suppressed calls do not extend
        // the cooldown.
        lastAlertAt = now
        // For example, a distance of 612.7 with a radius of 500 gives 112; the value is clamped at
        // 0.
        val over = (s.distanceM - s.radiusM).toInt().coerceAtLeast(0)
        return "⚠️ $deviceName 已離開活動圍籬（超出約 ${over}m）"
    }

    private var lastAlertAt: Long = 0L

    data class Status(
        val inside: Boolean,
        val distanceM: Float,
        val radiusM: Int,
        val enabled: Boolean,
        val hasCenter: Boolean
    )

    companion object {
        private const val ALERT_COOLDOWN_MS = 60_000L
    }
}
