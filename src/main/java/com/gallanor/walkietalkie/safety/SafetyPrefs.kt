/*
 * Stores the route-guard, medical-card and auto check-in settings as typed properties over one
 * private SharedPreferences file. Each getter reads the stored value straight through, with a
 * default, and each setter writes asynchronously with apply(). The route is kept as a JSON array
 * string. The check-in interval is clamped on both read and write.
 */
package com.gallanor.walkietalkie.safety

import android.content.Context
import com.gallanor.walkietalkie.model.GeoPoint
import org.json.JSONArray
import org.json.JSONObject

/** 路線安全 / 醫療卡 / 自動打卡 的本機設定。 */
class SafetyPrefs(context: Context) {
    /**
     * applicationContext keeps the prefs from holding on to an Activity passed in as context.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("pich_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_THRESHOLD = "safety_threshold"
        private const val KEY_CONTACT_NAME = "safety_contact_name"
        private const val KEY_CONTACT_PHONE = "safety_contact_phone"
        private const val KEY_ENABLED = "safety_enabled"
        private const val KEY_ROUTE = "safety_route"
        private const val KEY_MED_BLOOD = "med_blood"
        private const val KEY_MED_ALLERGIES = "med_allergies"
        private const val KEY_MED_NOTES = "med_notes"
        private const val KEY_MED_PHONE = "med_phone"
        private const val KEY_CHECKIN_ENABLED = "checkin_enabled"
        private const val KEY_CHECKIN_MINUTES = "checkin_minutes"
    }

    /**
     * The default of 60 matches RouteGuardian's own initial threshold.
     */
    var thresholdMeters: Int
        get() = sp.getInt(KEY_THRESHOLD, 60)
        set(v) { sp.edit().putInt(KEY_THRESHOLD, v).apply() }

    var contactName: String
        get() = sp.getString(KEY_CONTACT_NAME, "") ?: ""
        set(v) { sp.edit().putString(KEY_CONTACT_NAME, v).apply() }

    var contactPhone: String
        get() = sp.getString(KEY_CONTACT_PHONE, "") ?: ""
        set(v) { sp.edit().putString(KEY_CONTACT_PHONE, v).apply() }

    var guardEnabled: Boolean
        get() = sp.getBoolean(KEY_ENABLED, false)
        set(v) { sp.edit().putBoolean(KEY_ENABLED, v).apply() }

    var route: List<GeoPoint>
        get() {
            val s = sp.getString(KEY_ROUTE, null) ?: return emptyList()
            // Any parse failure, such as a bad entry or a missing "lat"/"lon", discards the whole
            // route and returns an empty list, not a partial one.
            return runCatching {
                val arr = JSONArray(s)
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    GeoPoint(o.getDouble("lat"), o.getDouble("lon"))
                }
            }.getOrDefault(emptyList())
        }
        set(list) {
            // Each point is stored as {"lat":…,"lon":…}, the same keys the getter reads back; an
            // empty list stores "[]".
            val arr = JSONArray()
            list.forEach { p -> arr.put(JSONObject().put("lat", p.lat).put("lon", p.lon)) }
            sp.edit().putString(KEY_ROUTE, arr.toString()).apply()
        }

    // ── 醫療卡 ──
    var medBlood: String
        get() = sp.getString(KEY_MED_BLOOD, "") ?: ""
        set(v) { sp.edit().putString(KEY_MED_BLOOD, v).apply() }
    var medAllergies: String
        get() = sp.getString(KEY_MED_ALLERGIES, "") ?: ""
        set(v) { sp.edit().putString(KEY_MED_ALLERGIES, v).apply() }
    var medNotes: String
        get() = sp.getString(KEY_MED_NOTES, "") ?: ""
        set(v) { sp.edit().putString(KEY_MED_NOTES, v).apply() }
    var medPhone: String
        get() = sp.getString(KEY_MED_PHONE, "") ?: ""
        set(v) { sp.edit().putString(KEY_MED_PHONE, v).apply() }

    /** 組出醫療卡摘要，略過空白欄位，以「；」分隔。 */
    fun medCardSummary(): String = buildList {
        if (medBlood.isNotBlank()) add("血型$medBlood")
        if (medAllergies.isNotBlank()) add("過敏:$medAllergies")
        if (medNotes.isNotBlank()) add(medNotes)
        if (medPhone.isNotBlank()) add("醫療電話:$medPhone")
    }.joinToString("；")

    // ── 自動打卡 ──
    var checkinEnabled: Boolean
        get() = sp.getBoolean(KEY_CHECKIN_ENABLED, false)
        set(v) { sp.edit().putBoolean(KEY_CHECKIN_ENABLED, v).apply() }
    /**
     * Clamping on read as well covers values stored before the clamp; 3 reads as 5 and 200 as 120.
     */
    var checkinMinutes: Int
        get() = sp.getInt(KEY_CHECKIN_MINUTES, 15).coerceIn(5, 120)   // 可自訂 預設 15
        set(v) { sp.edit().putInt(KEY_CHECKIN_MINUTES, v.coerceIn(5, 120)).apply() }
}
