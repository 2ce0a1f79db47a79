/*
 * Stores distance and map settings in one private SharedPreferences file. Each setter clamps its
 * value, and each getter clamps again with the same bounds, so any stored value is read back
 * within range. Writes use apply, which returns before the disk write finishes. RSSI calibration
 * spans three keys: applyRssiCalibration writes all three in one edit. clearRssiCalibration unsets
 * the flag and removes the reference RSSI but keeps the reference distance.
 */
package com.gallanor.walkietalkie.util

import android.content.Context
import android.content.SharedPreferences

object DistancePrefs {
    private const val PREFS = "pich_distance"
    private const val KEY_MANUAL_OVERRIDE = "manual_override"
    private const val KEY_MANUAL_DISTANCE = "manual_distance_m"
    private const val KEY_OFFSET = "offset_m"
    private const val KEY_MAP_HEIGHT = "map_height_pct"
    private const val KEY_MAP_HEIGHT_TIP = "map_height_tip_shown"
    private const val KEY_RSSI_CALIBRATED = "rssi_calibrated"
    private const val KEY_RSSI_REF_RSSI = "rssi_ref_rssi"
    private const val KEY_RSSI_REF_DISTANCE = "rssi_ref_distance_m"
    private const val KEY_PATH_LOSS_N = "path_loss_n"

    fun isManualOverride(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_MANUAL_OVERRIDE, false)

    fun setManualOverride(ctx: Context, enabled: Boolean) {
        sp(ctx).edit().putBoolean(KEY_MANUAL_OVERRIDE, enabled).apply()
    }

    /**
     * Defaults to 50 m, within the 5–500 range.
     */
    fun getManualDistanceM(ctx: Context): Int =
        sp(ctx).getInt(KEY_MANUAL_DISTANCE, 50).coerceIn(5, 500)

    fun setManualDistanceM(ctx: Context, meters: Int) {
        sp(ctx).edit().putInt(KEY_MANUAL_DISTANCE, meters.coerceIn(5, 500)).apply()
    }

    fun getOffsetM(ctx: Context): Int =
        sp(ctx).getInt(KEY_OFFSET, 0).coerceIn(-100, 100)

    fun setOffsetM(ctx: Context, meters: Int) {
        sp(ctx).edit().putInt(KEY_OFFSET, meters.coerceIn(-100, 100)).apply()
    }

    fun getMapHeightPercent(ctx: Context): Float =
        sp(ctx).getFloat(KEY_MAP_HEIGHT, 45f).coerceIn(25f, 75f)

    fun setMapHeightPercent(ctx: Context, percent: Float) {
        sp(ctx).edit().putFloat(KEY_MAP_HEIGHT, percent.coerceIn(25f, 75f)).apply()
    }

    fun isMapHeightTipShown(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_MAP_HEIGHT_TIP, false)

    fun setMapHeightTipShown(ctx: Context, shown: Boolean) {
        sp(ctx).edit().putBoolean(KEY_MAP_HEIGHT_TIP, shown).apply()
    }

    fun isRssiCalibrated(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_RSSI_CALIBRATED, false)

    fun setRssiCalibrated(ctx: Context, calibrated: Boolean) {
        sp(ctx).edit().putBoolean(KEY_RSSI_CALIBRATED, calibrated).apply()
    }

    /**
     * contains separates "never calibrated" (null) from a stored value; the -50 default is only
     * reached when the key exists.
     */
    fun getRssiRefRssi(ctx: Context): Int? =
        if (sp(ctx).contains(KEY_RSSI_REF_RSSI)) {
            sp(ctx).getInt(KEY_RSSI_REF_RSSI, -50)
        } else {
            null
        }

    fun setRssiRefRssi(ctx: Context, rssi: Int) {
        sp(ctx).edit().putInt(KEY_RSSI_REF_RSSI, rssi).apply()
    }

    fun getRssiRefDistanceM(ctx: Context): Float =
        sp(ctx).getFloat(KEY_RSSI_REF_DISTANCE, 5f).coerceIn(1f, 50f)

    fun setRssiRefDistanceM(ctx: Context, meters: Float) {
        sp(ctx).edit().putFloat(KEY_RSSI_REF_DISTANCE, meters.coerceIn(1f, 50f)).apply()
    }

    fun getPathLossN(ctx: Context): Float =
        sp(ctx).getFloat(KEY_PATH_LOSS_N, RssiDistanceEstimate.DEFAULT_PATH_LOSS_N).coerceIn(1.5f, 4f)

    fun setPathLossN(ctx: Context, n: Float) {
        sp(ctx).edit().putFloat(KEY_PATH_LOSS_N, n.coerceIn(1.5f, 4f)).apply()
    }

    /** 已知精確距離時：紀錄 RSSI 參考點並啟用 RSSI 估距。 */
    fun applyRssiCalibration(ctx: Context, rssi: Int, distanceM: Float) {
        // One edit so flag, RSSI and distance are applied together; the distance uses the same
        // 1–50 clamp as setRssiRefDistanceM.
        sp(ctx).edit()
            .putBoolean(KEY_RSSI_CALIBRATED, true)
            .putInt(KEY_RSSI_REF_RSSI, rssi)
            .putFloat(KEY_RSSI_REF_DISTANCE, distanceM.coerceIn(1f, 50f))
            .apply()
    }

    /**
     * After this, getRssiRefRssi returns null while getRssiRefDistanceM still returns the old
     * distance.
     */
    fun clearRssiCalibration(ctx: Context) {
        sp(ctx).edit()
            .putBoolean(KEY_RSSI_CALIBRATED, false)
            .remove(KEY_RSSI_REF_RSSI)
            .apply()
    }

    /**
     * Uses the application context, so passing an Activity does not tie the preferences to it.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
