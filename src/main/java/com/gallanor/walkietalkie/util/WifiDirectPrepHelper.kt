/*
 * Checks whether Wi‑Fi, the system location switch and the runtime permissions are in place, and
 * reports each missing one as user-facing text. check only reads state. prepare also tries to turn
 * Wi‑Fi on and disconnects from any access point. It then collects UserAction values, which the
 * caller passes to startAction to open the matching system screen. Its message is built from a
 * fresh check, so it reflects the state after those attempts.
 */
package com.gallanor.walkietalkie.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 近距對講前的環境準備：檢查 Wi‑Fi、定位總開關與權限，回報缺什麼，
 * 並可開系統設定（Wi‑Fi 面板、定位設定頁）由使用者最終確認。
 */
object WifiDirectPrepHelper {

    private const val TAG = "WifiDirectPrep"

    /**
     * This is a snapshot from one check call. missing holds one message per false flag, in the
     * order Wi‑Fi, location, permissions.
     */
    data class Status(
        val wifiOn: Boolean,
        val locationOn: Boolean,
        val permissionsOk: Boolean,
        val missing: List<String> = emptyList(),
    ) {
        val ready: Boolean get() = wifiOn && locationOn && permissionsOk
    }

    enum class UserAction {
        OPEN_WIFI_PANEL,
        OPEN_LOCATION_SETTINGS,
        REQUEST_PERMISSIONS,
    }

    fun check(ctx: Context): Status {
        val missing = mutableListOf<String>()
        val wifi = isWifiOn(ctx)
        if (!wifi) missing.add("Wi‑Fi 未開啟")
        val loc = isLocationOn(ctx)
        if (!loc) missing.add("定位總開關未開")
        val perm = hasPermissions(ctx)
        if (!perm) missing.add("App 權限未齊（麥克風／定位／附近裝置）")
        return Status(wifi, loc, perm, missing)
    }

    /**
     * 會嘗試啟用 Wi‑Fi，並列出需由使用者開啟的系統設定；
     * 不會自動點確認對話框，由使用者完成最後開關。
     */
    fun prepare(ctx: Context, autoOpenSettings: Boolean): PrepareResult {
        // This only collects actions; nothing is launched until the caller passes them to
        // startAction.
        val triedActions = mutableListOf<UserAction>()
        var wifi = isWifiOn(ctx)
        // On Android 10 and later tryEnableWifi returns false, so wifi stays false unless Wi‑Fi
        // was already on.
        if (!wifi) wifi = tryEnableWifi(ctx)
        // The Wi‑Fi and location actions are added only when autoOpenSettings is true, but the
        // permission action is added regardless.
        if (!wifi && autoOpenSettings) {
            triedActions.add(UserAction.OPEN_WIFI_PANEL) // 使用者自行確認是否開啟 Wi‑Fi
        }
        val loc = isLocationOn(ctx)
        if (!loc && autoOpenSettings) {
            triedActions.add(UserAction.OPEN_LOCATION_SETTINGS)
        }
        val perm = hasPermissions(ctx)
        if (!perm) {
            triedActions.add(UserAction.REQUEST_PERMISSIONS)
        }
        // 若曾留在某個 AP 上，此處斷開（僅在 wifi 已開啟時嘗試）。
        if (wifi) tryDisconnectFromAp(ctx)
        // This re-checks instead of reusing wifi, loc and perm, so the returned status reflects
        // the enable and disconnect attempts.
        val st = check(ctx)
        val msg = when {
            st.ready -> "近距對講環境已就緒，可搜尋附近手機。"
            st.missing.isEmpty() -> "正在準備近距對講…"
            else ->
                "尚須：${st.missing.joinToString("、")}" +
                    if (triedActions.isNotEmpty()) "（已嘗試開啟系統設定）" else ""
        }
        // The actions keep the order Wi‑Fi panel, location settings, permissions.
        return PrepareResult(st, triedActions.distinct(), msg)
    }

    /** 依 [action] 開啟對應系統設定頁，供使用者最終確認。 */
    fun startAction(ctx: Context, action: UserAction) {
        when (action) {
            // Permissions are not requested here. The app's own details screen is opened, selected
            // by the package: Uri, and the user grants them there.
            UserAction.REQUEST_PERMISSIONS -> {
                val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${ctx.packageName}")
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an
                    // Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Unlike the two branches below, a launch failure here propagates to the caller.
                ctx.startActivity(i)
            }
            UserAction.OPEN_WIFI_PANEL -> {
                // API 29 and later show the in-place Wi‑Fi panel; older releases open the full
                // Wi‑Fi settings screen.
                val i = if (Build.VERSION.SDK_INT >= 29) {
                    Intent(Settings.Panel.ACTION_WIFI)
                } else {
                    Intent(Settings.ACTION_WIFI_SETTINGS)
                }.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                // A failure is only logged, so the caller gets no signal.
                runCatching { ctx.startActivity(i) }.onFailure { Log.w(TAG, "wifi panel failed", it) }
            }
            UserAction.OPEN_LOCATION_SETTINGS -> {
                val i = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                runCatching { ctx.startActivity(i) }.onFailure {
                    Log.w(TAG, "location settings failed", it)
                }
            }
        }
    }

    private fun isWifiOn(ctx: Context): Boolean {
        // A missing WifiManager counts as Wi‑Fi off.
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return false
        return wm.isWifiEnabled
    }

    @Suppress("DEPRECATION")
    private fun tryEnableWifi(ctx: Context): Boolean {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return false
        if (wm.isWifiEnabled) return true
        // Below API 29 this returns the result of the setWifiEnabled call, not a re-read of the
        // state. Any exception counts as false.
        if (Build.VERSION.SDK_INT < 29) {
            return runCatching { wm.setWifiEnabled(true) }.getOrDefault(false)
        }
        // Android 10+ 系統禁止 App 直接開 Wi‑Fi，需使用者從面板切換
        return false
    }

    private fun isLocationOn(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        // Either the GPS or the network provider being enabled counts as location on.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun hasPermissions(ctx: Context): Boolean {
        val rec = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val loc = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // NEARBY_WIFI_DEVICES exists only from API 33, so older releases treat it as granted.
        val near = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED
        } else true
        return rec && loc && near
    }

    /** 斷開已連線的 AP（若有）。 */
    fun disconnectFromAp(ctx: Context) {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        // Any exception is discarded, so callers cannot tell whether a connection was dropped.
        @Suppress("DEPRECATION")
        runCatching { wm.disconnect() }
    }

    private fun tryDisconnectFromAp(ctx: Context) {
        disconnectFromAp(ctx)
    }

    /**
     * This holds the status from prepare's final check, the actions the user still has to take,
     * and the message to show.
     */
    data class PrepareResult(
        val status: Status,
        val actions: List<UserAction>,
        val message: String,
    )
}
