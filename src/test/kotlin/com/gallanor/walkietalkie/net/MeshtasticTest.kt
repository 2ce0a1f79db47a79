/*
 * Starts a mosquitto broker process on a free port and plays a Meshtastic MQTT gateway with a Paho
 * client. It checks that JSON text and position posts reach chat and peer telemetry, that app text
 * leaves on the send topic in a form MeshtasticTransport parses back, that a MeshtasticMqttBridge
 * restarted right after stop delivers each message once, and that an invalid subscribe filter
 * leaves no receiver thread behind. The broker process is destroyed in finally whatever the
 * outcome.
 */
package com.gallanor.walkietalkie.net

import com.gallanor.walkietalkie.core.WalkieEngine
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.model.WireMessage
import com.gallanor.walkietalkie.readyViewModel
import com.gallanor.walkietalkie.waitFor
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Debian's mosquitto on 127.0.0.1 stands between the app and a Meshtastic gateway. */
@RunWith(RobolectricTestRunner::class)
class MeshtasticTest {
    @Test fun brokerTextReachesChatAndLoraTypesGoOut() {
        // Binds port 0 and closes it at once only to learn a free port number for the broker.
        val port = ServerSocket(0).use { it.localPort }
        val broker = ProcessBuilder("/usr/sbin/mosquitto", "-p", "$port").redirectErrorStream(true).start()
        try {
            val vm = readyViewModel()
            vm.saveMeshtastic("127.0.0.1", port, "msh/t/json/#", "msh/t/send", enabled = true)
            val gateway = MqttClient("tcp://127.0.0.1:$port", "gw", MemoryPersistence())
            // The broker was just started, so connect is retried until it accepts.
            waitFor("broker up") { runCatching { gateway.connect() }.isSuccess }
            val sent = LinkedBlockingQueue<String>()
            gateway.subscribe("msh/t/send") { _, m -> sent.add(String(m.payload)) }
            waitFor("bridge connected") { WalkieEngine.hasLoraLink() }
            gateway.publish("msh/t/json/node1", """{"type":"text","payload":"hello mesh"}""".toByteArray(), 1, false)
            // Incoming mesh text shows in chat with a "[LoRa] " prefix.
            waitFor("LoRa text in chat") { vm.chat.value.any { it.text == "[LoRa] hello mesh" } }
            gateway.publish("msh/t/json/node1", """{"latitude":25.5,"longitude":121.25}""".toByteArray(), 1, false)
            // A post with coordinates and no type becomes telemetry under the fixed peer id
            // "meshtastic-node".
            waitFor("position as telemetry") { vm.peerTelemetry.value["meshtastic-node"]?.latitude == 25.5 }
            vm.setActiveConv("group")
            vm.sendText("to lora")
            // The gateway receives a JSON object whose payload field holds the transport's line.
            val line = JSONObject(sent.poll(8, TimeUnit.SECONDS)!!).getString("payload")
            // What the transport writes parses back to the same message type and text.
            val back = WireMessage.fromJson(MeshtasticTransport.parseIncoming(line))
            assertEquals(MsgType.TEXT to "to lora", back.type to back.text)
            // A bridge started again right after stop() runs one connect loop: a message arrives once.
            val got = LinkedBlockingQueue<String>()
            val bridge = MeshtasticMqttBridge("127.0.0.1", port, "msh/t/json/#", "") { got.add(it) }
            bridge.start(); waitFor("bridge") { bridge.isConnected }
            bridge.stop(); bridge.start(); waitFor("bridge again") { bridge.isConnected }
            Thread.sleep(8_000) // past the first loop's 2 s poll and 5 s retry pause
            gateway.publish("msh/t/json/node1", """{"text":"once"}""".toByteArray(), 1, false)
            assertNotNull(got.poll(8, TimeUnit.SECONDS))
            // Silence for a further second shows no second copy, which a doubled connect loop or
            // subscription would deliver.
            assertNull(got.poll(1, TimeUnit.SECONDS))
            bridge.stop()
            // A topic the client refuses to subscribe leaves no connection open until the next try.
            vm.saveMeshtastic("127.0.0.1", port, "msh/#/json", "msh/t/send", enabled = true)
            Thread.sleep(2_000)
            // Paho names its receiver thread "MQTT Rec: " followed by the client id; none for this
            // app's client may be left running.
            assertEquals(emptyList<String>(), Thread.getAllStackTraces().keys.map { it.name }.filter { it.startsWith("MQTT Rec: pich2pich") })
            gateway.disconnect()
        } finally {
            broker.destroy()
        }
    }
}
