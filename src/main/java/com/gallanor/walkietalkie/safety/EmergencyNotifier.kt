/*
 * Builds a safety text with a name, a reason or detail, and an optional map link, then hands it to
 * the system SMS composer and dialer through standard Intents. alert opens the composer and then
 * the dialer, while composeSosSms opens only the composer. Both private openers add
 * FLAG_ACTIVITY_NEW_TASK because the given Context need not be an Activity. They also catch and
 * log every failure, so callers never see an exception.
 */
package com.gallanor.walkietalkie.safety

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * 透過系統預填「簡訊 + 電話」向緊急聯絡人求救。
 *
 * 設計:
 *  - 用 Intent.ACTION_SENDTO + smsto: 呼叫系統簡訊 app，使用者看到內容後按「送出」
 *  - 用 Intent.ACTION_DIAL + tel: 直接開撥號鍵盤
 *  - 都不需要 SMS / CALL 權限；純靠標準 Intent
 */
class EmergencyNotifier(private val context: Context) {

    /**
     * 開系統簡訊預填給指定號碼，並開撥號。
     * 兩個動作都用 startActivity + FLAG_ACTIVITY_NEW_TASK。
     */
    fun alert(phone: String, name: String, lat: Double?, lon: Double?, reason: String) {
        // A blank number returns at once, and neither app is opened.
        if (phone.isBlank()) return
        // The link is added only when both coordinates are present. For example, lat 25.03 and lon
        // 121.56 give q=25.03,121.56, and if either is null the text says location is unavailable.
        val locLine = if (lat != null && lon != null) {
            "位置 https://maps.google.com/?q=$lat,$lon"
        } else {
            "（無法取得位置）"
        }
        val smsBody = "[Pich2Pich 安全警示] $name 可能偏離路線：$reason。$locLine"
        // The composer is started first and the dialer second.
        openSmsComposer(phone, smsBody)
        openDialer(phone)
    }

    /** 直接預填簡訊給指定號碼（不開撥號）。 */
    fun composeSosSms(phone: String, name: String, lat: Double?, lon: Double?, detail: String) {
        if (phone.isBlank()) return
        val locLine = if (lat != null && lon != null) {
            "位置 https://maps.google.com/?q=$lat,$lon"
        } else {
            "（無法取得位置）"
        }
        openSmsComposer(phone, "[Pich2Pich SOS] $name 求救：$detail。$locLine")
    }

    private fun openSmsComposer(phone: String, body: String) {
        try {
            val uri = Uri.parse("smsto:$phone")
            val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
                // sms_body is the extra the system composer reads to prefill the message text.
                putExtra("sms_body", body)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure, such as no app handling smsto:, is logged with its stack trace and
            // dropped.
            Log.e(TAG, "openSmsComposer failed", e)
        }
    }

    private fun openDialer(phone: String) {
        try {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // A dialer failure is logged as a warning with only the message, without a stack
            // trace.
            Log.w(TAG, "openDialer failed: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "EmergencyNotifier"
    }
}
