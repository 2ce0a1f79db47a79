/*
 * Measures how far a position lies from a polyline route, in metres. Each vertex is turned into
 * flat metre offsets relative to the position, so the position becomes the origin. Latitude uses a
 * fixed metres-per-degree, and the longitude scale is shrunk by the cosine of the position's
 * latitude. The result is the smallest origin-to-segment distance over all consecutive vertex
 * pairs, and a single-point route falls back to a direct flat distance.
 */
package com.gallanor.walkietalkie.safety

import com.gallanor.walkietalkie.model.GeoPoint

object GeoMath {
    /**
     * Metres per degree of latitude; the longitude scale is derived from it.
     */
    private const val M_PER_DEG_LAT = 111_320.0

    /** 點到折線路線的距離（公尺）。使用局部等距柱狀投影。 */
    fun distanceToRouteMeters(
        lat: Double,
        lon: Double,
        route: List<GeoPoint>
    ): Double {
        // An empty route yields Double.MAX_VALUE, so it compares as farther than any finite
        // distance.
        if (route.isEmpty()) return Double.MAX_VALUE
        if (route.size == 1) return haversineLike(lat, lon, route[0].lat, route[0].lon)
        // For example, at 60° the cosine is 0.5, so one degree of longitude is about 55,660 m.
        val mPerDegLon = M_PER_DEG_LAT * Math.cos(Math.toRadians(lat))
        var min = Double.MAX_VALUE
        // A route of n points gives n-1 segments, each from point i to point i+1.
        for (i in 0 until route.size - 1) {
            val ax = xOffset(lon, mPerDegLon, route[i].lon)
            val ay = yOffset(lat, route[i].lat)
            val bx = xOffset(lon, mPerDegLon, route[i + 1].lon)
            val by = yOffset(lat, route[i + 1].lat)
            // The position is passed as (0,0) because all offsets were taken relative to it.
            val d = pointToSegment(0.0, 0.0, ax, ay, bx, by)
            min = Math.min(min, d)
        }
        return min
    }

    private fun pointToSegment(
        px: Double, py: Double,
        ax: Double, ay: Double, bx: Double, by: Double
    ): Double {
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment, such as two identical consecutive points, reduces to the distance
        // to that point and avoids dividing by zero.
        if (len2 == 0.0) return dist(px, py, ax, ay)
        // t is P's projection onto AB as a fraction of AB, clamped so the closest point stays on
        // the segment. For example, A=(0,0), B=(10,0) and P=(15,3) give t=1.5→1, so the closest
        // point is B and the distance is about 5.83.
        val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val cx = ax + t * dx
        val cy = ay + t * dy
        return dist(px, py, cx, cy)
    }

    private fun dist(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val dx = x2 - x1; val dy = y2 - y1
        return Math.sqrt(dx * dx + dy * dy)
    }

    private fun haversineLike(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // This is a flat approximation that scales longitude by the cosine of the mean latitude.
        val mPerDegLon = M_PER_DEG_LAT * Math.cos(Math.toRadians((lat1 + lat2) / 2))
        val dx = (lon2 - lon1) * mPerDegLon
        val dy = (lat2 - lat1) * M_PER_DEG_LAT
        return Math.sqrt(dx * dx + dy * dy)
    }

    private fun xOffset(lon: Double, mPerDegLon: Double, otherLon: Double) =
        (otherLon - lon) * mPerDegLon

    private fun yOffset(lat: Double, otherLat: Double) =
        (otherLat - lat) * M_PER_DEG_LAT
}
