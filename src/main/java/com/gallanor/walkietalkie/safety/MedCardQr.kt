/*
 * Joins SafetyPrefs' medical fields into one prefixed, pipe-separated string, and renders any
 * string as a black-and-white QR bitmap with ZXing. The two functions do not depend on each other.
 */
package com.gallanor.walkietalkie.safety

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * 醫療卡 QR 編碼。
 *
 * Payload 形式：`p2p-med:<blood>|<allergies>|<notes>|<myPhone>`
 */
object MedCardQr {

    fun makePayload(prefs: SafetyPrefs): String {
        val parts = listOf(prefs.medBlood, prefs.medAllergies, prefs.medNotes, prefs.medPhone)
        // Fields are joined in a fixed order, and empty fields keep their separators, so all empty
        // gives p2p-med:|||.
        return "p2p-med:" + parts.joinToString("|")
    }

    /** 將字串編碼為 QR bitmap；size 為像素邊長。 */
    fun encodeBitmap(payload: String, size: Int = 512): Bitmap? {
        // Blank input returns null; makePayload output is never blank because of its prefix.
        if (payload.isBlank()) return null
        // Any encoding or bitmap failure becomes null instead of an exception.
        return runCatching {
            // Sets a quiet-zone margin of one module.
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints)
            // The bitmap takes the matrix dimensions that QRCodeWriter produced for the requested
            // size.
            val bmp = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
            for (x in 0 until matrix.width) {
                for (y in 0 until matrix.height) {
                    // Set modules become opaque black and the rest opaque white, one setPixel call
                    // per pixel.
                    bmp.setPixel(x, y, if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            bmp
        }.getOrNull()
    }
}
