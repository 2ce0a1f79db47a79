package com.gallanor.walkietalkie.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The distance line and hint the peer card shows, from GPS, Wi‑Fi RSSI and manual inputs. */
class DistanceEstimateTest {
    private fun est(rssi: Int? = null, manual: Int? = null, calibrated: Boolean = false, offset: Int = 0, selfAcc: Float = 4f) =
        DistanceEstimate.compute(42f, selfAcc, 4f, 0L, true, rssi != null, rssi, manual != null, manual, offset, calibrated, -50, 5f, 2.5f)

    @Test fun manualThenRssiThenGpsDecideTheLine() {
        assertEquals("7 公尺（手動）", est(rssi = -60, manual = 7).line)
        // Calibrated at -50 dBm for 5 m: 25 dB weaker with n = 2.5 is ten times the distance.
        val rssi = est(rssi = -75, calibrated = true)
        assertTrue(rssi.line, rssi.line.contains("50"))
        assertTrue(rssi.hint!!, rssi.hint!!.contains("已校正") && rssi.hint!!.contains("GPS 約 42 m"))
        assertTrue(est(rssi = -75).hint!!.contains("未校正"))
        assertEquals("45 公尺（GPS±8，校正+3）", est(offset = 3).line)
        assertEquals("—", est(selfAcc = 500f).line)
    }
}
