/*
 * Exercises the WalkieEngine group link with this device as owner, using Peer sockets on the group
 * port. It covers peer counting and server shutdown, the foreground service, and group and direct
 * text with acks and unread counts. It also covers images, telemetry, mesh forwarding limits and
 * team encryption. GroupClientTest checks the client role: it opens its own ServerSocket on the
 * group port and lets the engine connect to 127.0.0.1.
 */
package com.gallanor.walkietalkie.core

import com.gallanor.walkietalkie.Peer
import com.gallanor.walkietalkie.waitFor
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.model.WireMessage
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.gallanor.walkietalkie.service.WalkieService

@RunWith(RobolectricTestRunner::class)
class GroupLinkTest {
    private val e = WalkieEngine

    /**
     * Every test here starts with the engine initialised and listening as group owner.
     */
    @Before fun owner() {
        e.init(ApplicationProvider.getApplicationContext<Application>())
        e.ensureVoiceLink(true, "")
    }

    @Test fun ownerListensAndClientConnectsToOwnerAddress() {
        // The owner's group server is up as soon as ensureVoiceLink(true, …) returns.
        assertTrue(e.goServerUp.value)
        val p = Peer.join()
        waitFor("peer counted") { e.p2pPeerCount.value == 1 && e.connected.value }
        p.socket.close()
        // Closing the peer socket alone brings the count to 0 and connected to false.
        waitFor("peer gone") { e.p2pPeerCount.value == 0 && !e.connected.value }
        e.stopConnection()
        assertFalse(e.goServerUp.value)
        // Brings the owner link back after stopConnection.
        e.ensureVoiceLink(true, "")
    }

    @Test fun serviceRunsInTheForegroundUntilStopped() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        WalkieService.standby(app)
        // standby only asks for a service start; the test builds the service from the captured
        // intent and runs its start command to see the foreground notification.
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(WalkieService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        WalkieService.stop(app)
        // stop issues a stop for the same component that was started.
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
    }

    @Test fun groupAndDirectTextWithAckUnreadAndOrder() {
        val p = Peer.join()
        waitFor("link") { e.connected.value }
        e.setActiveConv("group")
        e.sendText("hello team")
        val group = p.receive { it.type == MsgType.TEXT }
        // A group text carries no ackTo; a direct one carries its recipient's id there.
        assertEquals("hello team" to null, group.text to group.ackTo)
        // A direct message from the peer lands in its own conversation, unread, and is acknowledged.
        val direct = p.msg(MsgType.TEXT, "just you").copy(ackTo = group.senderId)
        p.send(direct)
        // The engine acknowledges with an ACK whose refId is the received message's id.
        assertEquals(direct.id, p.receive { it.type == MsgType.ACK }.refId)
        waitFor("unread") { e.unread.value[p.id] == 1 }
        // The chat home lists the group first, then the peer's direct conversation.
        assertEquals(listOf("group", p.id), e.chatHomeItems().map { it.key })
        assertTrue(e.isPeerOnline(p.id))
        e.setActiveConv(p.id)
        // Opening the conversation removes its unread entry instead of setting it to 0.
        assertNull(e.unread.value[p.id])
        assertEquals("just you", e.chat.value.single().text)
        e.sendText("reply")
        val reply = p.receive { it.type == MsgType.TEXT }
        assertEquals(p.id, reply.ackTo)
        // An ACK referring to the reply's id moves its status to delivered.
        p.send(p.msg(MsgType.ACK).copy(refId = reply.id, ackTo = reply.senderId))
        waitFor("delivered") { e.chat.value.last().status == "delivered" }
        p.socket.close()
    }

    @Test fun imageAndTelemetryTravelBothWays() {
        val p = Peer.join()
        waitFor("link") { e.connected.value }
        e.setActiveConv("group")
        e.sendImage(byteArrayOf(1, 2, 3))
        assertEquals(listOf<Byte>(1, 2, 3), p.receive { it.type == MsgType.IMAGE }.blob!!.toList())
        p.send(p.msg(MsgType.IMAGE).copy(blob = byteArrayOf(9)))
        waitFor("image shown") { e.chat.value.any { !it.fromMe && it.imageBytes?.toList() == listOf<Byte>(9) } }
        p.send(p.msg(MsgType.TELEMETRY).copy(latitude = 25.0, longitude = 121.5, battery = 80, role = "medic"))
        waitFor("telemetry") { e.peers.value[p.id]?.role == "medic" }
        // peerLocation follows the latest telemetry, here battery 80.
        assertEquals(80, e.peerLocation.value?.battery)
        e.startTelemetry()
        // startTelemetry sends this device's own TELEMETRY carrying the role from teamPrefs.
        assertEquals(e.teamPrefs.teamRole, p.receive { it.type == MsgType.TELEMETRY }.role)
        p.socket.close()
    }

    @Test fun meshFloodsOncePerIdAndTtlBoundsHops() {
        val a = Peer.join(); val b = Peer.join()
        waitFor("two peers") { e.p2pPeerCount.value == 2 }
        // Baseline counters, so only this test's changes are checked.
        val (fwd0, drop0) = e.meshForwardStats()
        val m = a.msg(MsgType.TEXT, "relay me").copy(ttl = 3)
        val last = a.msg(MsgType.TEXT, "last hop").copy(ttl = 1)
        val next = a.msg(MsgType.TEXT, "next")
        listOf(m, m, last, next).forEach(a::send)
        // Forwarding spends one hop: ttl 3 reaches B as 2.
        assertEquals(2, b.receive { it.id == m.id }.ttl)
        // The duplicate and the spent hop budget stop at the router: the next thing B sees is "next".
        assertEquals(next.id, b.receive { it.id == m.id || it.id == last.id || it.id == next.id }.id)
        // Two forwards, for m and next. Two drops: the duplicate m, and last, whose ttl 1 allows
        // no further hop.
        assertEquals(fwd0 + 2 to drop0 + 2, e.meshForwardStats())
        // The duplicate is kept out of chat too: m shows once.
        assertEquals(1, e.chat.value.count { it.id == m.id })
        a.socket.close(); b.socket.close()
    }

    @Test fun teamEncryptionDecryptsOnlyWithTheSameKey() {
        val p = Peer.join()
        waitFor("link") { e.connected.value }
        e.setActiveConv("group")
        e.setE2eeKey(e.generateE2eeKey()); e.setE2eeEnabled(true)
        e.sendText("secret plan")
        val sealed = p.receive { it.type == MsgType.TEXT }
        // Sealed messages set encrypted and carry ciphertext in text.
        assertTrue(sealed.encrypted); assertNotEquals("secret plan", sealed.text)
        p.send(sealed.copy(id = "echo-1", senderId = p.id))
        waitFor("decrypted") { e.chat.value.any { it.id == "echo-1" && it.text == "secret plan" } }
        // Replacing everything after the first ':' of the QR payload gives a different key, which
        // applyE2eeFromQr accepts.
        assertTrue(e.applyE2eeFromQr(e.e2eeQrPayload().replaceAfter(":", "other-key")))
        p.send(sealed.copy(id = "echo-2", senderId = p.id))
        // With the other key the echo still lands in chat, but its text is not the plaintext.
        waitFor("not readable") { e.chat.value.any { it.id == "echo-2" && it.text != "secret plan" } }
        e.setE2eeEnabled(false)
        p.socket.close()
    }
}

/** The client side: this device connects to the owner's address (here this machine) on the group port. */
@RunWith(RobolectricTestRunner::class)
class GroupClientTest {
    @Test fun clientConnectsToTheOwnersAddress() {
        val e = WalkieEngine.apply { init(ApplicationProvider.getApplicationContext<Application>()) }
        // The test holds the group port itself, so the engine in client mode connects here and
        // Peer(owner.accept()) speaks as the owner.
        ServerSocket(WalkieEngine.GROUP_PORT).use { owner ->
            e.ensureVoiceLink(false, "127.0.0.1")
            val p = Peer(owner.accept())
            waitFor("client connected") { e.connected.value }
            // As a client the engine counts no group members.
            assertEquals(0, e.p2pPeerCount.value)
            p.send(p.msg(MsgType.TEXT, "hi from the owner"))
            waitFor("text from owner") { e.chat.value.any { it.text == "hi from the owner" } }
            e.stopConnection()
            waitFor("closed") { !e.connected.value }
        }
    }
}
