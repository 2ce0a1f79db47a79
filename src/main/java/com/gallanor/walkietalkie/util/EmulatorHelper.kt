/*
 * Guesses emulator execution from Build strings, returning true if any marker matches. Fingerprint
 * checks are case-sensitive, while the other checks ignore case.
 */
package com.gallanor.walkietalkie.util

import android.os.Build

object EmulatorHelper {
    /** 判斷是否在 Android 模擬器上執行 */
    fun isEmulator(): Boolean {
        val fp = Build.FINGERPRINT
        // Null fields become empty strings, so their contains checks are false.
        val model = Build.MODEL ?: ""
        val product = Build.PRODUCT ?: ""
        val hardware = Build.HARDWARE ?: ""
        return fp.startsWith("generic") ||
            fp.contains("emulator") ||
            model.contains("Emulator", ignoreCase = true) ||
            model.contains("Android SDK built for", ignoreCase = true) ||
            product.contains("sdk_gphone", ignoreCase = true) ||
            hardware.contains("goldfish", ignoreCase = true) ||
            hardware.contains("ranchu", ignoreCase = true)
    }
}
