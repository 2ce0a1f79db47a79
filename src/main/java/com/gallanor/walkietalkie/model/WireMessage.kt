/*
 * Defines the message record that peers exchange and its JSON wire form, keyed with short names
 * such as sid, ts, lat, lon, enc, to and acc. toJson writes each optional field only when it is
 * non-null, and fromJson reads the same keys back, treating a missing or JSON-null key as null.
 * Relays call forwarded() to get a copy with one fewer hop before passing a message on.
 */
package com.gallanor.walkietalkie.model

import android.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * A message as exchanged between peers, serialized as JSON.
 *
 * [ttl] is the remaining hop budget.
 */
data class WireMessage(
    val id: String = UUID.randomUUID().toString(),
    val ttl: Int = DEFAULT_TTL,
    val senderId: String,
    val senderName: String,
    val type: MsgType,
    val timestamp: Long = System.currentTimeMillis(),
    val text: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val floor: Int? = null,
    val pressure: Float? = null,
    val mime: String? = null,
    val blob: ByteArray? = null,
    /** Sender's device battery level. */
    val battery: Int? = null,
    /** True when [text] is encrypted. */
    val encrypted: Boolean = false,
    /** On-wire token for the sender's role. */
    val role: String? = null,
    /** Sender's custom role display name. */
    val roleName: String? = null,
    /** Id of the earlier message this one refers to. */
    val refId: String? = null,
    /** Recipient id, serialized as "to". */
    val ackTo: String? = null,
    /** Accuracy radius of [latitude]/[longitude] in meters, when known. */
    val locAccuracyM: Float? = null
) {
    /**
     * Serializes to a compact JSON string. Key names must stay in step with fromJson, because a
     * renamed key would be read back as missing.
     */
    fun toJson(): String = JSONObject().apply {
        put("id", id)
        put("ttl", ttl)
        put("sid", senderId)
        put("name", senderName)
        put("type", type.name)
        put("ts", timestamp)
        text?.let { put("text", it) }
        latitude?.let { put("lat", it) }
        longitude?.let { put("lon", it) }
        floor?.let { put("floor", it) }
        // Widened to Double so JSONObject stores it as a plain number. fromJson narrows it back
        // with toFloat.
        pressure?.let { put("pressure", it.toDouble()) }
        mime?.let { put("mime", it) }
        // The bytes are Base64-encoded with NO_WRAP so the value has no line breaks. fromJson
        // decodes it with the same flag.
        blob?.let { put("blob", Base64.encodeToString(it, Base64.NO_WRAP)) }
        battery?.let { put("battery", it) }
        // Only written when true. fromJson's optBoolean default of false turns an absent key back
        // into false.
        if (encrypted) put("enc", true)
        role?.let { put("role", it) }
        roleName?.let { put("roleName", it) }
        refId?.let { put("refId", it) }
        ackTo?.let { put("to", it) }
        locAccuracyM?.let { put("acc", it.toDouble()) }
    }.toString()

    /** A copy with one less hop, for relaying; null if the hop budget is spent. */
    fun forwarded(): WireMessage? = if (ttl > 1) copy(ttl = ttl - 1) else null

    companion object {
        /**
         * From 5, relays produce copies with ttl 4, 3, 2 and 1. Calling forwarded() on ttl 1
         * returns null, so the message gets at most four relays.
         */
        const val DEFAULT_TTL = 5

        /**
         * Throws JSONException on malformed JSON or a missing "id", and Base64.decode throws on an
         * invalid blob. An unknown or missing type falls back to TEXT, and a missing sid becomes
         * an empty string.
         */
        fun fromJson(raw: String): WireMessage {
            val o = JSONObject(raw)
            return WireMessage(
                id = o.getString("id"),
                ttl = o.optInt("ttl", DEFAULT_TTL),
                senderId = o.optString("sid"),
                senderName = o.optString("name", "對方"),
                type = runCatching { MsgType.valueOf(o.getString("type")) }.getOrDefault(MsgType.TEXT),
                timestamp = o.optLong("ts", System.currentTimeMillis()),
                text = if (o.isNull("text")) null else o.optString("text", null),
                latitude = if (o.has("lat") && !o.isNull("lat")) o.getDouble("lat") else null,
                longitude = if (o.has("lon") && !o.isNull("lon")) o.getDouble("lon") else null,
                floor = if (o.has("floor") && !o.isNull("floor")) o.getInt("floor") else null,
                pressure = if (o.has("pressure") && !o.isNull("pressure")) o.getDouble("pressure").toFloat() else null,
                mime = if (o.has("mime") && !o.isNull("mime")) o.getString("mime") else null,
                blob = if (o.has("blob") && !o.isNull("blob")) Base64.decode(o.getString("blob"), Base64.NO_WRAP) else null,
                battery = if (o.has("battery") && !o.isNull("battery")) o.getInt("battery") else null,
                encrypted = o.optBoolean("enc", false),
                role = if (o.has("role") && !o.isNull("role")) o.getString("role") else null,
                roleName = if (o.has("roleName") && !o.isNull("roleName")) o.getString("roleName") else null,
                refId = if (o.has("refId") && !o.isNull("refId")) o.getString("refId") else null,
                ackTo = if (o.has("to") && !o.isNull("to")) o.getString("to") else null,
                locAccuracyM = if (o.has("acc") && !o.isNull("acc")) o.getDouble("acc").toFloat() else null
            )
        }
    }
}
