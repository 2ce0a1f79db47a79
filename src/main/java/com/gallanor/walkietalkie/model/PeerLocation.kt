/*
 * Holds a peer's position, barometric floor and pressure, and converts it to and from a
 * short-keyed JSON string. Only name, lat, lon, floor, pressure and ts are carried.
 */
package com.gallanor.walkietalkie.model

import org.json.JSONObject

/**
 * 對方的座標與氣壓樓層資訊，以 JSON 傳輸。
 */
data class PeerLocation(
    val deviceName: String,
    val latitude: Double?,
    val longitude: Double?,
    val floor: Int?,
    val pressure: Float?,
    val battery: Int? = null,
    val role: String? = null,
    val roleName: String? = null,
    val locAccuracyM: Float? = null,     // 精度（公尺）
    val timestamp: Long = System.currentTimeMillis()
) {
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("name", deviceName)
        // Null values are written as JSON null rather than omitted, so fromJson's isNull check
        // reads them back as null.
        obj.put("lat", latitude ?: JSONObject.NULL)
        obj.put("lon", longitude ?: JSONObject.NULL)
        obj.put("floor", floor ?: JSONObject.NULL)
        // The Float is widened to Double for JSONObject and narrowed back in fromJson.
        obj.put("pressure", pressure?.toDouble() ?: JSONObject.NULL)
        obj.put("ts", timestamp)
        return obj.toString()
    }

    companion object {
        /**
         * Malformed text makes JSONObject throw. A missing or null key yields null. A missing ts
         * becomes the parse time. Battery, role, roleName and locAccuracyM keep their defaults.
         */
        fun fromJson(raw: String): PeerLocation {
            val obj = JSONObject(raw)
            return PeerLocation(
                deviceName = obj.optString("name", "對方"),
                latitude = if (obj.isNull("lat")) null else obj.getDouble("lat"),
                longitude = if (obj.isNull("lon")) null else obj.getDouble("lon"),
                floor = if (obj.isNull("floor")) null else obj.getInt("floor"),
                pressure = if (obj.isNull("pressure")) null else obj.getDouble("pressure").toFloat(),
                timestamp = obj.optLong("ts", System.currentTimeMillis())
            )
        }
    }
}
