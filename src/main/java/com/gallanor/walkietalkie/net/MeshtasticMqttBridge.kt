/*
 * Runs a background thread that keeps an MQTT connection up, turns incoming Meshtastic JSON into
 * Pich2Pich wire JSON, and can publish text and positions back. start() hands the current running
 * flag to connectLoop. The loop connects, subscribes, stores the client, polls it and retries
 * after failures until that flag is cleared. Each arriving payload goes through handlePayload,
 * which prefers text and otherwise emits TELEMETRY when both coordinates are present. The publish
 * methods and stop() act on whichever client the loop last stored.
 */
package com.gallanor.walkietalkie.net

import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * Pich2Pich — Meshtastic MQTT bridge.
 *
 * Connects to a Meshtastic MQTT gateway and forwards LoRa mesh text messages
 * and positions into Pich2Pich's mesh as wire JSON.
 *
 * Incoming JSON handled:
 *   Text:     {"type":"text","payload":"hello mesh"} or {"text":"..."}
 *   Position: top-level "latitude"/"longitude" (or "lat"/"lon")
 *
 * Default subscribe topic: msh/+/2/json/#
 */
class MeshtasticMqttBridge(
    private val host: String,
    private val port: Int,
    private val subscribeTopic: String,
    private val sendTopic: String,
    private val onWireJson: (String) -> Unit
) {
    /**
     * Written by the loop thread and read from callers' threads by the publish methods,
     * isConnected and stop(); it is null whenever no connection is established.
     */
    @Volatile private var client: MqttClient? = null
    /** Replaced by stop(), so a loop still sleeping from an earlier start() never sees it set again. */
    @Volatile private var running = AtomicBoolean(false)

    fun start() {
        // Captures this flag instance so the loop watches exactly the object that a later stop()
        // clears.
        val run = running
        // A second start() while a loop runs does nothing; after stop() the fresh false flag lets
        // a new loop begin.
        if (!run.compareAndSet(false, true)) return
        thread(name = "meshtastic-mqtt", isDaemon = true) {
            connectLoop(run)
        }
    }

    private fun connectLoop(running: AtomicBoolean) {
        // Chosen once per loop, so every reconnect attempt reuses the same client id.
        val clientId = "pich2pich-${UUID.randomUUID().toString().take(8)}"
        val serverUri = "tcp://$host:$port"

        while (running.get()) {
            // Holds the client as soon as it exists so the catch block can close it when connect
            // or subscribe throws.
            var made: MqttClient? = null
            try {
                val mqtt = MqttClient(serverUri, clientId, MemoryPersistence()).also { made = it }
                mqtt.setCallback(object : MqttCallback {
                    override fun connectionLost(cause: Throwable?) {
                        Log.w(TAG, "mqtt lost: ${cause?.message}")
                    }
                    override fun messageArrived(topic: String?, message: MqttMessage?) {
                        val payload = message?.payload?.let { String(it, Charsets.UTF_8) } ?: return
                        handlePayload(payload)
                    }
                    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                })
                val opts = MqttConnectOptions().apply {
                    // Reconnection is left to the outer loop, which builds a fresh client each
                    // round.
                    isAutomaticReconnect = false
                    isCleanSession = true
                    connectionTimeout = 8
                    keepAliveInterval = 30
                }
                mqtt.connect(opts)
                mqtt.subscribe(subscribeTopic, 1)
                client = mqtt
                Log.d(TAG, "mqtt subscribed $subscribeTopic @ $serverUri")
                // connectionLost only logs, so a dropped link is noticed here within about 2 s
                // through isConnected.
                while (running.get() && mqtt.isConnected) {
                    Thread.sleep(2_000)
                }
                runCatching { mqtt.disconnect() }
                runCatching { mqtt.close() }
                // After stop() and a new start(), client may already be the next loop's.
                if (client === mqtt) client = null
            } catch (e: Exception) {
                Log.w(TAG, "mqtt connect failed ($serverUri): ${e.message}")
                runCatching { made?.disconnect() }
                runCatching { made?.close() }
                client = null
            }
            // Checked before the 5 s sleep so a stopped loop exits without waiting out the retry
            // delay.
            if (!running.get()) break
            Thread.sleep(5_000) // retry every 5s
        }
    }

    private fun handlePayload(raw: String) {
        // Payloads that are not a JSON object are dropped silently.
        val data = runCatching { JSONObject(raw) }.getOrNull() ?: return

        val text = meshText(data)
        // Text takes priority: a message carrying both text and coordinates produces only a TEXT.
        if (text != null) {
            onWireJson(wireText("[LoRa] $text"))
            return
        }

        // Limited position support (shown on the map)
        val lat = data.optDouble("latitude", Double.NaN).takeIf { !it.isNaN() }
            ?: data.optDouble("lat", Double.NaN).takeIf { !it.isNaN() }
        val lon = data.optDouble("longitude", Double.NaN).takeIf { !it.isNaN() }
            ?: data.optDouble("lon", Double.NaN).takeIf { !it.isNaN() }
        // Only NaN counts as absent, so 0.0 is a valid coordinate. {"lat":10.5} alone produces
        // nothing because both values are required.
        if (lat != null && lon != null) {
            val tele = JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("type", "TELEMETRY")
                put("name", "Meshtastic")
                put("sid", "meshtastic-node")
                put("lat", lat)
                put("lon", lon)
                put("ts", System.currentTimeMillis())
                // Uses the same ttl, name and sid as wireText, so both kinds look like they come
                // from one node.
                put("ttl", 4)
            }
            onWireJson(tele.toString())
        }
    }

    /** Extract human-readable text from a Meshtastic JSON envelope. */
    private fun meshText(data: JSONObject): String? {
        // Standard form: {"type":"text","payload":"message"}
        if (data.optString("type") == "text") {
            val payload = data.optString("payload", "")
            // A blank payload falls through to the "text" key instead of returning an empty
            // message.
            if (payload.isNotBlank()) return payload
        }
        // Some firmware wrap in {"text":"..."}
        val text = data.optString("text", "")
        if (text.isNotBlank()) return text
        return null
    }

    /**
     * Publish a Pich2Pich text message up to the Meshtastic mesh.
     * This sends a `type:"sendtext"` command.
     */
    fun publishText(text: String) {
        if (sendTopic.isBlank()) return
        val payload = JSONObject().apply {
            put("type", "sendtext")
            // take(200) counts UTF-16 chars, not bytes, so multibyte text can exceed 200 bytes.
            put("payload", text.take(200)) // Meshtastic text limit
        }.toString()
        runCatching {
            // The lambda is inline, so this return leaves publishText. Messages sent while not
            // connected are dropped, and publish errors are swallowed.
            val c = client ?: return
            val msg = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply { qos = 1 }
            c.publish(sendTopic, msg)
        }
    }

    /**
     * Publish GPS position (sendposition).
     */
    fun publishTelemetry(lat: Double, lon: Double) {
        if (sendTopic.isBlank()) return
        val payload = JSONObject().apply {
            put("type", "sendposition")
            put("latitude", lat)
            put("longitude", lon)
        }.toString()
        runCatching {
            val c = client ?: return
            // Positions use QoS 0, unlike text, which uses QoS 1.
            val msg = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply { qos = 0 }
            c.publish(sendTopic, msg)
        }
    }

    val isConnected: Boolean get() = client?.isConnected == true

    fun stop() {
        running.set(false)
        running = AtomicBoolean(false)
        // Closing the client here also makes the loop's isConnected poll fail, and the loop's own
        // later disconnect and close calls are absorbed by runCatching.
        runCatching { client?.disconnect() }
        runCatching { client?.close() }
        client = null
    }

    private fun wireText(text: String): String = JSONObject().apply {
        put("id", UUID.randomUUID().toString())
        put("type", "TEXT")
        put("text", text)
        put("name", "Meshtastic")
        put("sid", "meshtastic-node")
        put("ts", System.currentTimeMillis())
        put("ttl", 4)
    }.toString()

    companion object {
        private const val TAG = "MeshtasticMqtt"
    }
}
