/*
 * Chooses display names: a non-blank device name wins, otherwise the peer's address (empty when
 * null) or the build model.
 */
package com.gallanor.walkietalkie.util

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceDisplayName {
    /** Wi‑Fi Direct 對方顯示名稱：裝置名稱，空白時用 MAC 位址。 */
    fun wifiPeer(deviceName: String?, deviceAddress: String?): String =
        deviceName?.takeIf { it.isNotBlank() } ?: deviceAddress.orEmpty()

    /** 本機顯示名稱：系統設定中的裝置名稱，未設定時用 Build.MODEL。 */
    fun self(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() } ?: Build.MODEL
}
