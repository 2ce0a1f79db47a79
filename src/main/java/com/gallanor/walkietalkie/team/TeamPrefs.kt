/*
 * Stores team tasks, the user's team role and a daily quiet-hours window in one private
 * SharedPreferences file, reading every value from storage on each access instead of caching it.
 * Tasks go in as one JSON array string, while the role, its display name and the quiet-hour
 * settings are plain keys. Writes use apply, so memory updates at once and the disk write follows
 * in the background.
 */
package com.gallanor.walkietalkie.team

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class TeamPrefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("pich_team", Context.MODE_PRIVATE)

    data class TaskItem(val text: String, val done: Boolean)

    var tasks: List<TaskItem>
        get() {
            // A missing key yields an empty list.
            val raw = sp.getString(KEY_TASKS, null) ?: return emptyList()
            // Any parse failure, such as malformed JSON or an entry without "text", discards the
            // whole list rather than returning the entries read so far.
            return runCatching {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Entries lacking "done" load as not done.
                    TaskItem(o.getString("text"), o.optBoolean("done", false))
                }
            }.getOrDefault(emptyList())
        }
        set(value) {
            val arr = JSONArray()
            for (t in value) {
                arr.put(JSONObject().put("text", t.text).put("done", t.done))
            }
            // Each write replaces the entire stored list.
            sp.edit().putString(KEY_TASKS, arr.toString()).apply()
        }

    var teamRole: String
        get() = sp.getString(KEY_ROLE, "none") ?: "none"
        set(v) = sp.edit().putString(KEY_ROLE, v).apply()

    var roleDisplayName: String
        get() = sp.getString(KEY_ROLE_NAME, "") ?: ""
        set(v) = sp.edit().putString(KEY_ROLE_NAME, v).apply()

    // 免打擾
    var quietHoursEnabled: Boolean
        get() = sp.getBoolean(KEY_QUIET_ON, false)
        set(v) = sp.edit().putBoolean(KEY_QUIET_ON, v).apply()

    var quietStartHour: Int
        get() = sp.getInt(KEY_QUIET_START, 22)
        set(v) = sp.edit().putInt(KEY_QUIET_START, v.coerceIn(0, 23)).apply()

    var quietEndHour: Int
        get() = sp.getInt(KEY_QUIET_END, 7)
        set(v) = sp.edit().putInt(KEY_QUIET_END, v.coerceIn(0, 23)).apply()

    fun isQuietHours(nowHour: Int): Boolean {
        if (!quietHoursEnabled) return false
        val s = quietStartHour
        val e = quietEndHour
        // When start exceeds end the window wraps midnight: 22 to 7 makes hours 23 and 3 quiet,
        // but not 7. Equal start and end give an empty range, so it is never quiet.
        return if (s <= e) nowHour in s until e else nowHour >= s || nowHour < e
    }

    companion object {
        private const val KEY_TASKS = "tasks"
        private const val KEY_ROLE = "team_role"
        private const val KEY_ROLE_NAME = "role_name"
        private const val KEY_QUIET_ON = "quiet_on"
        private const val KEY_QUIET_START = "quiet_start"
        private const val KEY_QUIET_END = "quiet_end"
    }
}
