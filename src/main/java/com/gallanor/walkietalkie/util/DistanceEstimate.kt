/*
 * Turns GPS coordinates, accuracy, peer freshness, Wi‑Fi RSSI and stored calibration settings into
 * display text (compute) or a bare number (effectiveDistanceM). metersBetween produces the raw GPS
 * distance that callers pass in as meters. compute returns on the first source that applies, in
 * this order: manual override, then an RSSI estimate delegated to RssiDistanceEstimate, then GPS
 * gated by freshness and accuracy. Side notes are merged by buildHint. Nothing is stored between
 * calls, since every input arrives as a parameter.
 */
package com.gallanor.walkietalkie.util

import android.location.Location
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 距離／狀態顯示文字的估算。
 */
object DistanceEstimate {
    /**
     * If either side's error (reported or assumed) exceeds this, GPS distance is rejected: compute
     * shows "—" and effectiveDistanceM returns null.
     */
    const val MAX_ACCURACY_M = 50f
    /**
     * compute switches to bucketed text when either error or the summed error is above this.
     */
    const val FUZZY_ACCURACY_M = 25f
    const val PEER_STALE_MS = 15_000L

    /**
     * line is "—" whenever no distance can be shown; hint is null when no part is non-blank.
     */
    data class Result(
        val line: String,
        val hint: String?,
    )

    fun metersBetween(
        selfLat: Double?,
        selfLon: Double?,
        peerLat: Double?,
        peerLon: Double?,
    ): Float? {
        /**
         * Any missing coordinate gives null, which compute reports as having no distance.
         */
        if (selfLat == null || selfLon == null || peerLat == null || peerLon == null) return null
        /**
         * distanceBetween writes the result into index 0 of the array it is given.
         */
        val out = FloatArray(1)
        Location.distanceBetween(selfLat, selfLon, peerLat, peerLon, out)
        return out[0]
    }

    /** 未提供精度時假設的 GPS 誤差（公尺）。 */
    private const val DEFAULT_ASSUMED_ACC = 20f

    /**
     * Branch order matters: a manual override hides both RSSI and GPS, and a usable RSSI reading
     * wins over GPS even when GPS is accurate. offsetM is applied in both the RSSI and the GPS
     * paths.
     */
    fun compute(
        meters: Float?,
        selfAcc: Float?,
        peerAcc: Float?,
        peerTimestamp: Long?,
        peerFresh: Boolean,
        nearWifiConnected: Boolean,
        wifiRssi: Int?,
        manualOverride: Boolean = false,
        manualDistanceM: Int? = null,
        offsetM: Int = 0,
        rssiCalibrated: Boolean = false,
        rssiRefRssi: Int? = null,
        rssiRefDistanceM: Float = 5f,
        pathLossN: Float = RssiDistanceEstimate.DEFAULT_PATH_LOSS_N,
    ): Result {
        // rssiProx needs a near Wi‑Fi link, but rssiLine is built for any non-null RSSI, so it can
        // appear even when nearWifiConnected is false.
        val rssiProx = rssiProximityHint(wifiRssi, nearWifiConnected)
        val rssiLine =
            wifiRssi?.let { rssi ->
                if (rssi == WifiLinkRssi.CONNECTED_FALLBACK_RSSI) {
                    "RSSI $rssi dBm（裝置預估）"
                } else {
                    "RSSI $rssi dBm"
                }
            }

        // Both the flag and a value are needed; the flag with a null distance falls through to the
        // other sources.
        if (manualOverride && manualDistanceM != null) {
            return Result(
                line = "$manualDistanceM 公尺（手動）",
                hint = buildHint(rssiLine, rssiProx, "手動指定距離"),
            )
        }

        // A non-negative RSSI is treated as no reading. This branch runs whether or not
        // calibration exists, and calLabel follows what estimate reports back.
        if (nearWifiConnected && wifiRssi != null && wifiRssi < 0) {
            val rssiEst =
                RssiDistanceEstimate.estimate(
                    rssi = wifiRssi,
                    calibrated = rssiCalibrated,
                    refRssi = rssiRefRssi,
                    refDistanceM = rssiRefDistanceM,
                    pathLossN = pathLossN,
                    offsetM = offsetM,
                )
            val rssiMainLine =
                RssiDistanceEstimate.formatLine(rssiEst.distanceM, rssiEst.calibrated)
            val calLabel =
                if (rssiEst.calibrated) "已校正" else "未校正（可一鍵校正）"
            // The GPS figure is raw meters without the offset, and it is dropped when the peer is
            // stale.
            val gpsBackup =
                meters?.takeIf { peerFresh }?.let { m ->
                    "GPS 約 ${m.roundToInt()} m"
                }
            return Result(
                line = rssiMainLine,
                hint = buildHint(rssiLine, calLabel, gpsBackup, rssiProx),
            )
        }

        // Offset is clamped at zero, e.g. 3 m with offset -10 gives 0.
        val appliedM = meters?.let { (it + offsetM).coerceAtLeast(0f) }

        if (appliedM == null) {
            val noDistHint = buildHint(rssiLine, rssiProx)
            val extra =
                when {
                    // Reasons are checked in this order, but extra is only used when noDistHint is
                    // null.
                    selfAcc != null && selfAcc > MAX_ACCURACY_M ->
                        "GPS 精度不足（±${selfAcc.roundToInt()}m），請到戶外"
                    peerAcc != null && peerAcc > MAX_ACCURACY_M ->
                        "對方 GPS 精度不足"
                    !peerFresh && peerTimestamp != null -> "對方定位逾時"
                    selfAcc == null -> "等待 GPS 定位中…"
                    nearWifiConnected -> "等待 Wi‑Fi 訊號讀取…"
                    else -> null
                }
            return Result(line = "—", hint = noDistHint ?: extra)
        }

        // A stale peer hides the distance even though meters was computed.
        if (!peerFresh) {
            return Result(
                line = "—",
                hint = buildHint(rssiLine, rssiProx, "對方定位逾時"),
            )
        }

        // Missing accuracy counts as 20 m. Two missing values sum to 40, which is above the fuzzy
        // limit, so the output falls to a bucket.
        val selfE = selfAcc ?: DEFAULT_ASSUMED_ACC
        val peerE = peerAcc ?: DEFAULT_ASSUMED_ACC
        val bad = selfE > MAX_ACCURACY_M || peerE > MAX_ACCURACY_M
        if (bad) {
            val sb = StringBuilder()
            if (selfE > MAX_ACCURACY_M) {
                sb.append("GPS 精度不足（±${selfE.roundToInt()}m）")
            }
            if (peerE > MAX_ACCURACY_M) {
                if (sb.isNotEmpty()) sb.append("；")
                sb.append("對方 GPS 精度不足")
            }
            if (rssiProx != null) {
                if (sb.isNotEmpty()) sb.append(" · ")
                sb.append(rssiProx)
            }
            if (rssiLine != null) {
                if (sb.isNotEmpty()) sb.append(" · ")
                sb.append(rssiLine)
            }
            return Result(
                line = "—",
                hint = sb.toString().takeIf { it.isNotBlank() } ?: rssiProx,
            )
        }

        // E.g. 10 + 12 = 22 gives exact text, while 15 + 15 = 30 gives fuzzy text even though each
        // side is ≤25.
        val combinedAcc = (selfE + peerE).roundToInt()
        val useFuzzy =
            selfE > FUZZY_ACCURACY_M ||
                peerE > FUZZY_ACCURACY_M ||
                combinedAcc > FUZZY_ACCURACY_M

        val line =
            if (useFuzzy) {
                fuzzyBucket(appliedM)
            } else {
                // E.g. 42.6 m with offset +5 gives "48 公尺（GPS±22，校正+5）". A negative offset carries
                // its own minus sign.
                val units = appliedM.roundToInt()
                val offsetNote =
                    if (offsetM != 0) {
                        val sign = if (offsetM > 0) "+" else ""
                        "，校正$sign$offsetM"
                    } else {
                        ""
                    }
                "$units 公尺（GPS±$combinedAcc$offsetNote）"
            }

        val hint =
            buildHint(
                rssiLine,
                if (useFuzzy) "GPS 誤差約 ±$combinedAcc m，僅供參考" else null,
                if (offsetM != 0) "已套用偏移 ${if (offsetM > 0) "+" else ""}$offsetM m" else null,
                rssiProx,
            )
        return Result(line = line, hint = hint)
    }

    /** 有效估距（已套用校正與偏移）；不足條件時回傳 null。 */
    fun effectiveDistanceM(
        meters: Float?,
        selfAcc: Float?,
        peerAcc: Float?,
        peerFresh: Boolean,
        nearWifiConnected: Boolean,
        wifiRssi: Int?,
        offsetM: Int = 0,
        rssiCalibrated: Boolean = false,
        rssiRefRssi: Int? = null,
        rssiRefDistanceM: Float = 5f,
        pathLossN: Float = RssiDistanceEstimate.DEFAULT_PATH_LOSS_N,
    ): Float? {
        // Unlike compute, there is no manual branch, uncalibrated RSSI is ignored in favour of
        // GPS, and the fuzzy threshold does not apply.
        if (nearWifiConnected && wifiRssi != null && wifiRssi < 0 && rssiCalibrated) {
            return RssiDistanceEstimate.estimate(
                rssi = wifiRssi,
                calibrated = true,
                refRssi = rssiRefRssi,
                refDistanceM = rssiRefDistanceM,
                pathLossN = pathLossN,
                offsetM = offsetM,
            ).distanceM
        }
        if (meters == null || !peerFresh) return null
        val selfE = selfAcc ?: DEFAULT_ASSUMED_ACC
        val peerE = peerAcc ?: DEFAULT_ASSUMED_ACC
        if (selfE > MAX_ACCURACY_M || peerE > MAX_ACCURACY_M) return null
        // Same offset and zero clamp as compute's appliedM.
        return (meters + offsetM).coerceAtLeast(0f)
    }

    /**
     * Drops null and blank parts, joins the rest with " · ", and returns null if nothing remains.
     */
    private fun buildHint(vararg parts: String?): String? =
        parts.filter { !it.isNullOrBlank() }.joinToString(" · ").takeIf { it.isNotBlank() }

    /**
     * Upper bounds are fixed up to 200 m, then rounded up to the next hundred: 250 gives 300, and
     * 200 itself gives 200.
     */
    private fun fuzzyBucket(meters: Float): String {
        val unit = "公尺"
        return when {
            meters < 15f -> "約 15 ${unit}內（GPS）"
            meters < 30f -> "約 30 ${unit}內（GPS）"
            meters < 50f -> "約 50 ${unit}內（GPS）"
            meters < 100f -> "約 100 ${unit}內（GPS）"
            meters < 200f -> "約 200 ${unit}內（GPS）"
            else -> {
                val ceil = (ceil(meters / 100.0) * 100).toInt()
                "約 $ceil ${unit}內（GPS）"
            }
        }
    }

    /**
     * Bands are ≥-55 strong, ≥-68 near, ≥-78 medium, and below that weak; null when not near Wi‑Fi
     * or the reading is non-negative.
     */
    fun rssiProximityHint(rssi: Int?, nearWifiConnected: Boolean): String? {
        if (!nearWifiConnected || rssi == null || rssi >= 0) return null
        return when {
            rssi >= -55 -> "很近（Wi‑Fi 訊號強）"
            rssi >= -68 -> "較近（Wi‑Fi）"
            rssi >= -78 -> "中等距離（Wi‑Fi）"
            else -> "較遠（Wi‑Fi 訊號弱）"
        }
    }
}
