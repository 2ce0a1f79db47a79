/*
 * Builds an activity export. It turns the user's own track, peer tracks, a planned route and rally
 * points into GPX 1.1 text, writes an HTML summary with the own-track distance, and packs both
 * into an in-memory ZIP with an optional SOS voice clip. Callers build the GPX and HTML strings
 * first, then pass them to zipActivity. Entry names and the ZIP name come from a date stamp taken
 * on each call.
 */
package com.gallanor.walkietalkie.export

import android.location.Location
import com.gallanor.walkietalkie.location.TrackRecorder
import com.gallanor.walkietalkie.model.GeoPoint
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * GPX route/track + HTML 摘要報告 + ZIP 匯出。
 */
object ActivityExporter {

    /**
     * label is written into the waypoint name after its letter prefix, and name is written as the
     * waypoint desc.
     */
    data class RallyPoint(
        val lat: Double,
        val lon: Double,
        val label: String,
        val name: String,
    )

    fun buildGpxXml(
        selfTrack: List<TrackRecorder.Point>,
        peerTracks: Map<String, List<TrackRecorder.Point>>,
        peerNames: Map<String, String>,
        route: List<GeoPoint>,
        rallyPoints: List<RallyPoint>,
    ): String {
        /**
         * Escapes only & and <, which is enough for the element text it is used on.
         */
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        val lines = ArrayList<String>()
        lines.add("""<?xml version="1.0" encoding="UTF-8"?>""")
        lines.add("""<gpx version="1.1" creator="Pich2Pich" xmlns="http://www.topografix.com/GPX/1/1">""")
        lines.add("""<metadata><name>Pich2Pich ${isoNow()}</name></metadata>""")

        rallyPoints.forEachIndexed { i, wp ->
            // 依序標示 A、B、C…
            val ch = ('A' + i).toString()
            lines.add("""<wpt lat="${wp.lat}" lon="${wp.lon}"><name>${esc(ch + " " + wp.label)}</name><desc>${esc(wp.name)}</desc></wpt>""")
        }

        val tracks = ArrayList<Pair<String, List<TrackRecorder.Point>>>()
        /**
         * A track needs at least two points; a single-point track is left out.
         */
        if (selfTrack.size >= 2) tracks.add("我的軌跡" to selfTrack)
        peerTracks.forEach { (uid, pts) ->
            if (pts.size >= 2) {
                // Falls back to the first six characters of the uid, so "abcdef123" becomes
                // "abcdef".
                val name = peerNames[uid] ?: uid.take(6)
                tracks.add(name to pts)
            }
        }
        if (route.size >= 2) {
            // Route points carry no time, so every route point gets this one export timestamp.
            val now = System.currentTimeMillis()
            val pts = route.map { TrackRecorder.Point(it.lat, it.lon, now) }
            tracks.add("路線" to pts)
        }

        /**
         * Tracks are written in a fixed order: own track, then peers in map iteration order, then
         * the route.
         */
        tracks.forEach { (name, pts) ->
            lines.add("<trk><name>${esc(name)}</name><trkseg>")
            pts.forEach { p ->
                lines.add("""<trkpt lat="${p.lat}" lon="${p.lon}"><time>${isoTs(p.ts)}</time></trkpt>""")
            }
            lines.add("</trkseg></trk>")
        }
        lines.add("</gpx>")
        return lines.joinToString("\n")
    }

    fun buildReportHtml(
        deviceName: String,
        room: String,
        selfTrack: List<TrackRecorder.Point>,
        peerCount: Int,
        routePoints: Int,
        rallyCount: Int,
    ): String {
        val km = trackKm(selfTrack)
        // Uses the default locale and time zone, unlike the UTC times in the GPX.
        val ts = SimpleDateFormat.getDateTimeInstance().format(Date())
        return """
<!DOCTYPE html><html lang="zh-Hant"><head><meta charset="UTF-8"/><title>Pich2Pich 活動報告</title>
<style>body{font-family:sans-serif;padding:16px;max-width:640px;margin:auto}h1{color:#2e7d32}</style></head>
<body>
<h1>Pich2Pich 活動報告</h1>
<p><b>裝置：</b>${esc(deviceName)} &nbsp; <b>房間：</b>${esc(room)}</p>
<p><b>時間：</b>${esc(ts)}</p>
<ul>
<li>我的軌跡約 ${String.format(Locale.US, "%.2f", km)} km</li>
<li>隊友數：$peerCount</li>
<li>路線點：$routePoints &nbsp; 集合點：$rallyCount</li>
</ul>
<p class="muted">完整軌跡見同 ZIP 內 GPX 檔。</p>
</body></html>
        """.trimIndent()
    }

    fun zipActivity(
        gpxXml: String,
        reportHtml: String,
        sosVoice: ByteArray? = null,
        sosMime: String? = null,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the stream and writes the ZIP directory, so the bytes are read only after the
        // block ends.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(gpxFilename()))
            zip.write(gpxXml.toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            zip.putNextEntry(ZipEntry(reportFilename()))
            zip.write(reportHtml.toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            // A null or empty clip adds no entry.
            if (sosVoice != null && sosVoice.isNotEmpty()) {
                val ext = when {
                    // A MIME type such as "audio/ogg; codecs=opus" gives .opus; any other value,
                    // including null, gives .dat.
                    sosMime?.contains("opus") == true -> "opus"
                    else -> "dat"
                }
                zip.putNextEntry(ZipEntry("sos-voice.$ext"))
                zip.write(sosVoice)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * Each call reads the clock, so names built just before and after midnight carry different
     * dates.
     */
    fun zipFilename(): String = "pich2pich-activity-${dateStamp()}.zip"
    fun gpxFilename(): String = "pich2pich-${dateStamp()}.gpx"
    fun reportFilename(): String = "pich2pich-report-${dateStamp()}.html"

    /**
     * Sums the metres between each pair of consecutive points, then converts to kilometres: legs
     * of 400 m and 850 m give 1.25.
     */
    private fun trackKm(pts: List<TrackRecorder.Point>): Double {
        if (pts.size < 2) return 0.0
        var m = 0.0
        for (i in 1 until pts.size) {
            val d = FloatArray(1)
            Location.distanceBetween(pts[i - 1].lat, pts[i - 1].lon, pts[i].lat, pts[i].lon, d)
            m += d[0]
        }
        return m / 1000.0
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")

    private fun dateStamp(): String {
        // Formats in the device's default time zone.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    private fun isoNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    /**
     * ts is in epoch milliseconds and is formatted in UTC with a literal Z suffix.
     */
    private fun isoTs(ts: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ts))
}
