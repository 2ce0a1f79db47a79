/*
 * Checks the LAN path of WalkieEngine over loopback: a UDP beacon sent to LanPeerDiscovery.PORT
 * appears as a LAN peer, the engine's LAN voice hub accepts an InternetRelayClient and carries
 * text both ways, and LanDhcpDetector's gateway probe finds that same hub. WalkieEngine is a
 * singleton object set up with the application before anything else runs.
 */
package com.gallanor.walkietalkie.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gallanor.walkietalkie.core.WalkieEngine
import com.gallanor.walkietalkie.waitFor
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.model.WireMessage
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanVenueTest {
    @Test fun beaconPeerIsFoundAndTheHubCarriesMessages() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val e = WalkieEngine.apply { init(app) }
        // The beacon is pipe-separated and carries no host, so the wait below shows that the host
        // is taken from the packet's sender while name and dial code come from the fields.
        val beacon = "PICH2PICH|v1|amy-id|Amy|ABC123".toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(beacon, beacon.size, InetAddress.getByName("127.0.0.1"), LanPeerDiscovery.PORT)) }
        waitFor("beacon peer") { e.lanPeers.value.any { it.name == "Amy" && it.host == "127.0.0.1" && it.dialCode == "ABC123" } }

        e.ensureLanVoiceHub()
        val texts = LinkedBlockingQueue<String>()
        // Uses the room and PIN the app has saved, so this client joins the engine's own room on
        // the hub.
        val amy = InternetRelayClient("ws://127.0.0.1:${WalkieEngine.LAN_HUB_PORT}", RelayPrefs.getRoom(app), RelayPrefs.getRoomPin(app), { texts.add(it) }, {})
        amy.connect()
        waitFor("hub link") { amy.isConnected && e.connected.value }
        waitFor("path chip") { e.pathChip.value == "近距Direct／LAN" }
        e.setActiveConv("group")
        e.sendText("lan hello")
        // Each poll waits up to 8 s and non-TEXT frames are skipped; a timed-out poll ends the
        // sequence and first throws NoSuchElementException.
        assertEquals("lan hello", generateSequence { texts.poll(8, TimeUnit.SECONDS)?.let(WireMessage::fromJson) }.first { it.type == MsgType.TEXT }.text)
        amy.send(WireMessage(senderId = "amy-id", senderName = "Amy", type = MsgType.TEXT, text = "hi hub").toJson())
        waitFor("hub text") { e.chat.value.any { it.text == "hi hub" } }

        // The detector's probe finds the hub on this machine and suggests it.
        val snap = LanDhcpSnapshot("", "", "127.0.0.1", 24, true, LanLinkKind.HOTSPOT_HOST)
        val probed = LanDhcpDetector.probeGateway(snap)
        assertEquals(true, probed.relayOpen)
        assertEquals("127.0.0.1:8000", LanDhcpDetector.suggestedLanRelayUrl(probed))
        e.lanVenuePrefs.lanRelayUrl = "ws://127.0.0.1:8000"
        assertEquals("ws://127.0.0.1:8000", e.suggestedLanRelayUrl())
        amy.close()
    }
}
