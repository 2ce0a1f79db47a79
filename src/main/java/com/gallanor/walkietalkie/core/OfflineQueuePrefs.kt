/*
 * Persists a bounded first-in, first-out queue of JSON message strings in shared preferences as
 * one serialized JSON array. Each call reads, rewrites and saves the whole array under one lock.
 * When enqueue trims overflow it also sets a flag that stays set until it is cleared.
 */
package com.gallanor.walkietalkie.core

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException

/** Queue of outgoing JSON messages. FIFO; on overflow the oldest are dropped. */
class OfflineQueuePrefs(context: Context) {
    private val sp: SharedPreferences = context.applicationContext
        .getSharedPreferences("pich_offline_q", Context.MODE_PRIVATE)
    /**
     * Guards each whole read-modify-write of the stored array within this instance.
     */
    private val lock = Any()
    companion object {
        private const val KEY = "queue"
        private const val KEY_TRIMMED = "trimmed"
        private const val MAX = 100
    }
    /** Returns the number of old entries dropped. */
    fun enqueue(json: String): Int {
        synchronized(lock) {
            val array = JSONArray(sp.getString(KEY, "[]"))
            array.put(json)
            return if (array.length() > MAX) {
                val dropped = array.length() - MAX
                val trimmed = JSONArray()
                // Keeps only the newest MAX entries: with 101 entries, dropped is 1 and indices 1
                // through 100 are copied.
                for (i in (array.length() - MAX) until array.length())
                    trimmed.put(array.getString(i))
                sp.edit().putString(KEY, trimmed.toString()).putBoolean(KEY_TRIMMED, true).apply()
                dropped
            } else {
                sp.edit().putString(KEY, array.toString()).apply()
                0
            }
        }
    }
    fun drain(): List<String> = synchronized(lock) {
        val s = sp.getString(KEY, "[]") ?: "[]"
        // The key is removed before parsing, so a drained batch is gone from storage even if the
        // caller never sends it.
        sp.edit().remove(KEY).apply()
        val array = JSONArray(s)
        (0 until array.length()).map { array.getString(it) }
    }
    @Throws(JSONException::class)
    fun size(): Int = synchronized(lock) { JSONArray(sp.getString(KEY, "[]")).length() }
    /** Queue-trimmed flag. */
    fun wasTrimmed(): Boolean = synchronized(lock) {
        sp.getBoolean(KEY_TRIMMED, false)
    }
    /** Clears the trimmed flag. */
    fun clearTrimmedFlag() = synchronized(lock) {
        sp.edit().putBoolean(KEY_TRIMMED, false).apply()
    }
}
