/*
 * Keeps GPS tracks in SharedPreferences as JSON arrays: one key holds the device's own track and
 * one key per peer id holds that peer's. Each record call reads the whole list, skips the new
 * point if it barely moved soon after the last one, appends it, then trims and rewrites the list.
 * Unreadable stored data loads as an empty list.
 */
package com.gallanor.walkietalkie.location

import android.content.Context
import android.location.Location
import org.json.JSONArray
import org.json.JSONObject

/** Persistent GPS track for self and peers (local store, no network). */
class TrackRecorder(context: Context) {

    data class Point(val lat: Double, val lon: Double, val ts: Long)

    private val sp = context.applicationContext.getSharedPreferences("pich_tracks", Context.MODE_PRIVATE)

    fun loadSelf(): List<Point> = load(KEY_SELF)

    fun loadPeer(sid: String): List<Point> = load(KEY_PEER + sid)

    fun record(lat: Double, lon: Double) {
        val list = loadSelf().toMutableList()
        val now = System.currentTimeMillis()
        val last = list.lastOrNull()
        if (last != null) {
            val d = FloatArray(1)
            Location.distanceBetween(last.lat, last.lon, lat, lon, d)
            // A point is skipped only when it moved under 3 m and came within 10 s. For example, a
            // 1 m move after 12 s is still kept.
            if (d[0] < MIN_MOVE_M && now - last.ts < MIN_INTERVAL_MS) return
        }
        list.add(Point(lat, lon, now))
        val cutoff = now - MAX_AGE_MS
        /**
         * Trimming happens after appending, using the wall-clock time of recording. Points older
         * than 30 minutes are dropped first, and then only the newest 800 are kept.
         */
        saveSelf(list.filter { it.ts >= cutoff }.takeLast(MAX_POINTS))
    }

    fun recordPeer(sid: String, lat: Double, lon: Double) {
        val list = loadPeer(sid).toMutableList()
        val now = System.currentTimeMillis()
        val last = list.lastOrNull()
        if (last != null) {
            val d = FloatArray(1)
            Location.distanceBetween(last.lat, last.lon, lat, lon, d)
            if (d[0] < MIN_MOVE_M && now - last.ts < MIN_INTERVAL_MS) return
        }
        list.add(Point(lat, lon, now))
        val cutoff = now - MAX_AGE_MS
        save(KEY_PEER + sid, list.filter { it.ts >= cutoff }.takeLast(MAX_POINTS))
    }

    private fun load(key: String): List<Point> {
        val raw = sp.getString(key, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Point(o.getDouble("lat"), o.getDouble("lon"), o.getLong("ts"))
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun saveSelf(points: List<Point>) = save(KEY_SELF, points)

    private fun save(key: String, points: List<Point>) {
        val arr = JSONArray()
        points.forEach { p ->
            arr.put(JSONObject().put("lat", p.lat).put("lon", p.lon).put("ts", p.ts))
        }
        // apply() commits the edit asynchronously.
        sp.edit().putString(key, arr.toString()).apply()
    }

    companion object {
        private const val KEY_SELF = "self"
        private const val KEY_PEER = "peer:"
        private const val MAX_POINTS = 800
        private const val MAX_AGE_MS = 30 * 60_000L
        private const val MIN_MOVE_M = 3f
        private const val MIN_INTERVAL_MS = 10_000L
    }
}
