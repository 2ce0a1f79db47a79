/*
 * Converts the app's wire JSON messages to and from short pipe-delimited text lines, and sends
 * them to a Meshtastic node over BLE or through an MQTT bridge. refresh rebuilds both links from
 * the prefs. Lines received over BLE pass through parseIncoming before reaching
 * onIncomingWireJson, while the MQTT bridge gets that callback directly. send keeps only LoRa
 * types, encodes each type into its own line format, and routes lines through txPreferBle: BLE
 * when it is connected, otherwise MQTT. Only refresh and stop change the ble and mqtt fields.
 */
package com.gallanor.walkietalkie.net

import android.content.Context
import android.util.Log
import com.gallanor.walkietalkie.core.Transport
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.model.WireMessage
import java.util.UUID
import org.json.JSONObject

/**
 * Bridge around Meshtastic: BLE to the node and/or MQTT.
 * Outgoing messages of LoRa types are packed into short text lines,
 * incoming lines are parsed back into wire JSON.
 */
class MeshtasticTransport(
    private val context: Context,
    private val prefs: MeshtasticPrefs,
    private val onIncomingWireJson: (String) -> Unit
) : Transport {

    companion object {
        private const val TAG = "MeshtasticTransport"
        /** Send topic, when the one in settings is empty. */
        private const val DEFAULT_MQTT_SEND = ""

        /**
         * Decides which message types send encodes. Every other type is dropped before any
         * encoding is done.
         */
        fun isLoraType(t: MsgType) = when (t) {
            MsgType.TEXT, MsgType.TELEMETRY, MsgType.ACK,
            MsgType.RALLY, MsgType.RALLY_CALL, MsgType.SOS -> true
            else -> false
        }

        /**
         * Keeps names and ids from breaking the field layout, then caps them at 32 characters; for
         * example "A|B\nC" becomes "A/B C".
         */
        private fun sanitize(s: String) = s.replace('|', '/').replace('\n', ' ').take(32)

        /** From a text/binary line received over BLE. */
        fun parseIncoming(raw: String): String {
            // Prefixes are checked in the order ACK, SOS, TXT, POS. Anything unmatched, including
            // a POS line the regex rejects, becomes a plain TEXT message from the node through
            // wireText.
            val trimmed = raw.trim()
            if (trimmed.startsWith("ACK|")) {
                // With no split limit, "ACK|abc|bob" gives refId "abc" and to "bob". Missing
                // fields become empty strings, and "to" is written only when it is not blank.
                val parts = trimmed.split("|")
                val refId = parts.getOrNull(1).orEmpty()
                val ackTo = parts.getOrNull(2)?.takeIf { it.isNotBlank() }.orEmpty()
                return JSONObject().apply {
                    put("id", UUID.randomUUID().toString())
                    put("type", "ACK")
                    put("refId", refId)
                    if (ackTo.isNotBlank()) put("to", ackTo)
                    put("name", "Meshtastic")
                    put("sid", "meshtastic-node")
                    put("ts", System.currentTimeMillis())
                    put("ttl", 2)
                }.toString()
            }
            if (trimmed.startsWith("SOS|")) {
                // The limit of 5 keeps any pipes inside the trailing body. For example
                // "SOS|Ann|1.5|2.5|help" gives lat 1.5 and lon 2.5. Coordinates that fail to parse
                // are left out of the JSON.
                val parts = trimmed.split("|", limit = 5)
                val name = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: "Meshtastic"
                val sLat = parts.getOrNull(2)?.toDoubleOrNull()
                val sLon = parts.getOrNull(3)?.toDoubleOrNull()
                val body = parts.getOrNull(4)?.takeIf { it.isNotBlank() }.orEmpty()
                return JSONObject().apply {
                    put("id", UUID.randomUUID().toString())
                    put("type", "SOS")
                    put("text", "$name$body")
                    put("name", name)
                    // The name's hash is masked to a non-negative value, so the same name always
                    // maps to the same sid.
                    put("sid", "lora-${name.hashCode() and 0x7fffffff}")
                    if (sLat != null) put("lat", sLat)
                    if (sLon != null) put("lon", sLon)
                    put("ts", System.currentTimeMillis())
                    put("ttl", 4)
                }.toString()
            }
            if (trimmed.startsWith("TXT|")) {
                // The limit of 3 keeps any pipes in the message body as part of the body.
                val parts = trimmed.split("|", limit = 3)
                val n = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: "Meshtastic"
                val body = parts.getOrNull(2).orEmpty()
                return JSONObject().apply {
                    put("id", UUID.randomUUID().toString())
                    put("type", "TEXT")
                    put("text", body)
                    put("name", n)
                    put("sid", "lora-${n.hashCode() and 0x7fffffff}")
                    put("ts", System.currentTimeMillis())
                    put("ttl", 4)
                }.toString()
            }
            if (trimmed.startsWith("POS|")) {
                // Matches the format send builds. For example "POS|1.5,2.5 name=Ann|id7" yields
                // lat 1.5, lon 2.5, name Ann and sid id7. An empty trailing id falls back to a sid
                // derived from the name's hash.
                val m = Regex("""^POS\|([^,]+),(\S+) name=([^|]*)\|(.*)$""").find(trimmed)
                if (m != null) {
                    val n = m.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() } ?: "Meshtastic"
                    val sid = m.groupValues.getOrNull(4)?.takeIf { it.isNotBlank() } ?: "lora-${n.hashCode() and 0x7fffffff}"
                    return JSONObject().apply {
                        put("id", UUID.randomUUID().toString())
                        put("type", "TELEMETRY")
                        put("lat", m.groupValues[1].toDoubleOrNull())
                        put("lon", m.groupValues[2].toDoubleOrNull())
                        put("name", n)
                        put("sid", sid)
                        put("ts", System.currentTimeMillis())
                        put("ttl", 4)
                    }.toString()
                }
            }
            return wireText(trimmed)
        }

        fun wireText(text: String): String = JSONObject().apply {
            put("id", UUID.randomUUID().toString())
            put("type", "TEXT")
            put("text", text)
            put("name", "Meshtastic")
            put("sid", "meshtastic-node")
            put("ts", System.currentTimeMillis())
            put("ttl", 4)
        }.toString()
    }

    /**
     * Each field is set only by refresh and cleared by stop. Null means that path is inactive.
     */
    private var ble: MeshtasticBleClient? = null
    private var mqtt: MeshtasticMqttBridge? = null

    override val name: String = "meshtastic"

    fun refresh() {
        // Existing links are stopped first, so calling refresh again after a prefs change replaces
        // the clients instead of duplicating them.
        stop()
        // When loraAutoFallback alone is set, this check passes but no link starts, because BLE
        // needs bleEnabled and MQTT needs enabled.
        if (!prefs.enabled && !prefs.bleEnabled && !prefs.loraAutoFallback) return
        if (prefs.bleEnabled) {
            // Only BLE lines are parsed here. The MQTT bridge receives onIncomingWireJson without
            // the parsing step.
            val client = MeshtasticBleClient(context) { text -> onIncomingWireJson(parseIncoming(text)) }
            client.startScanAndConnect()
            ble = client
            Log.i(TAG, "BLE scan started (bleEnabled=true)")
        } else {
            Log.i(TAG, "BLE scan skipped (bleEnabled=false, loraFallback=${prefs.loraAutoFallback})")
        }
        // MQTT: turned on only by prefs.enabled.
        if (prefs.enabled) {
            // If building or starting the bridge throws, the error is logged and mqtt stays null,
            // so BLE can still run alone.
            runCatching {
                val m = MeshtasticMqttBridge(
                    prefs.mqttHost,
                    prefs.mqttPort,
                    prefs.mqttTopic,
                    prefs.mqttSendTopic.ifBlank { DEFAULT_MQTT_SEND },
                    onIncomingWireJson
                )
                m.start()
                mqtt = m
            }.onFailure { Log.w(TAG, "${it.message}") }
        }
    }

    fun stop() {
        // Each stop call is wrapped, so a throwing MQTT stop does not block the BLE teardown. Both
        // fields are nulled either way.
        runCatching { mqtt?.stop() }; mqtt = null
        runCatching { ble?.stop() }; ble = null
    }

    override val isConnected: Boolean
        get() = (ble?.isConnected() == true) || (mqtt?.isConnected == true)

    override fun send(json: String) {
        // JSON that fails to parse and non-LoRa types are dropped without any log.
        val msg = runCatching { WireMessage.fromJson(json) }.getOrNull() ?: return
        if (!isLoraType(msg.type)) return
        // The BLE state is read once, so every line produced from one message takes the same
        // route.
        val bleUp = ble?.isConnected() == true
        when (msg.type) {
            MsgType.TELEMETRY -> {
                val lat = msg.latitude ?: return
                val lon = msg.longitude ?: return
                val tel = "POS|$lat,$lon name=${sanitize(msg.senderName)}|${sanitize(msg.senderId)}"
                // With BLE up, telemetry goes only to the node
                if (bleUp) {
                    ble?.sendText(tel)
                    return
                }
                // Without BLE, MQTT gets both the POS text line and the structured telemetry
                // publish.
                mqtt?.publishText(tel)
                mqtt?.publishTelemetry(lat, lon)
            }
            MsgType.TEXT -> {
                val safeName = sanitize(msg.senderName)
                // The body is capped at 160 characters. If the text is null, the whole message is
                // dropped, including its position.
                val body = msg.text?.take(160) ?: return
                txPreferBle("TXT|$safeName|$body", bleUp)
                if (msg.latitude != null && msg.longitude != null) {
                    val tel = "POS|${msg.latitude},${msg.longitude} name=$safeName|${sanitize(msg.senderId)}"
                    txPreferBle(tel, bleUp)
                }
            }
            MsgType.ACK -> {
                val refId = msg.refId ?: return
                txPreferBle("ACK|$refId|${msg.ackTo ?: ""}", bleUp)
            }
            MsgType.RALLY, MsgType.RALLY_CALL -> {
                // A null text falls back to the type name, giving for example "RALLY|RALLY".
                val b = msg.text?.take(160) ?: when (msg.type) {
                    MsgType.RALLY -> "RALLY"
                    else -> "RALLY_CALL"
                }
                txPreferBle("${msg.type.name}|$b", bleUp)
                if (msg.latitude != null && msg.longitude != null) {
                    val tel = "POS|${msg.latitude},${msg.longitude} name=${sanitize(
                        msg.senderName
                    )}|${sanitize(msg.senderId)}"
                    txPreferBle(tel, bleUp)
                }
            }
            MsgType.SOS -> {
                // Missing coordinates leave empty fields, as in "SOS|Ann|||help". The text is
                // capped at 100 characters.
                val lat = msg.latitude?.toString().orEmpty()
                val lon = msg.longitude?.toString().orEmpty()
                val text = (msg.text ?: "").take(100)
                txPreferBle("SOS|${sanitize(msg.senderName)}|$lat|$lon|$text", bleUp)
                if (msg.latitude != null && msg.longitude != null) {
                    val tel = "POS|${msg.latitude},${msg.longitude} name=${sanitize(msg.senderName)}|${sanitize(msg.senderId)}"
                    txPreferBle(tel, bleUp)
                }
            }
            else -> return
        }
    }

    private fun txPreferBle(line: String, bleUp: Boolean) {
        // A failed BLE send is only logged and never retried over MQTT. When BLE is down and mqtt
        // is null, the line is silently dropped.
        if (bleUp) { if (ble?.sendText(line) != true) Log.w(TAG, "BLE TX failed, not duplicating to MQTT") }
        else mqtt?.publishText(line)
    }

    fun sendWire(msg: WireMessage) {
        // Unlike send, this checks the connection first and skips encoding when neither link is
        // up.
        if (!isConnected) return
        send(msg.toJson())
    }
}
