package com.gallanor.walkietalkie.util

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 無 GPS 時用 Wi‑Fi RSSI 做**粗略**距離估算（公尺），誤差極大。
 * 可用 offsetM 加上實測修正值手動微調。
 */
object RssiDistanceEstimate {

    enum class Source {
        RSSI,
        GPS,
        MANUAL,
        HYBRID,
    }

    data class Result(
        val distanceM: Float,
        val source: Source,
        /** 是否使用校正參數估算 */
        val calibrated: Boolean,
    )

    /**
     * @param rssi 負數，例如 -65
     * @param refRssi 參考距離處的 RSSI；僅在 calibrated 時使用
     * @param refDistanceM 參考距離，最小 0.5 m；僅在 calibrated 時使用，否則為 1 m
     * @param pathLossN 路徑損耗指數，限制在 1.5~4.0
     * @param offsetM 實測修正值（公尺），加在估算距離上；0 為不調整
     */
    fun estimate(
        rssi: Int,
        calibrated: Boolean,
        refRssi: Int?,
        refDistanceM: Float,
        pathLossN: Float,
        offsetM: Int = 0,
    ): Result {
        /**
         * A missing refRssi falls back to the default even when calibrated is true, while dBase
         * still uses refDistanceM.
         */
        val rRef = if (calibrated && refRssi != null) refRssi else DEFAULT_REF_RSSI
        val dBase = if (calibrated) refDistanceM.coerceAtLeast(0.5f) else DEFAULT_REF_DISTANCE_M
        val n = pathLossN.coerceIn(1.5f, 4.0f)
        // PL(dBm) = PL(d0) + 10 n log10(d/d0) -> log10(d/d0) = (PL(d0)-PL(d)) / (10n)
        val drop = rRef - rssi
        val ratio = 10.0.pow(drop / (10.0 * n)).toFloat()
        var distance = dBase * ratio + offsetM.toFloat()
        /**
         * A negative offsetM can push the sum below zero, so it is clamped at 0.
         */
        distance = distance.coerceAtLeast(0f)
        return Result(
            distanceM = distance,
            source = Source.RSSI,
            calibrated = calibrated,
        )
    }

    /**
     * Rounds to whole meters. A 0.4 m estimate shows as 0.
     */
    fun formatLine(distanceM: Float, calibrated: Boolean): String {
        val tag = if (calibrated) "已校正" else "粗估"
        return "${distanceM.roundToInt()} 公尺（Wi‑Fi 訊號·$tag）"
    }

    /** 內建預設：未校正時使用 1 m = -40 dBm。 */
    const val DEFAULT_REF_RSSI: Int = -40
    const val DEFAULT_REF_DISTANCE_M: Float = 1.0f
    const val DEFAULT_PATH_LOSS_N: Float = 2.5f
}
