/*
 * Starts a RelayRoomServer on a free loopback port and connects three InternetRelayClients, two in
 * room "pich" and one in "other", all with the same PIN. A text and a binary frame from a must
 * reach b, and nothing may reach the client in the other room; a's own callbacks are empty, so
 * echoes to the sender are not checked.
 */
package com.gallanor.walkietalkie.net

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class RelayRoomServerTest {
    @Test
    fun framesReachRoomMatesOnly() {
        val port = ServerSocket(0).use { it.localPort }
        val server = RelayRoomServer(port, "127.0.0.1").apply { start() }
        // Gives the server time to bind before any client connects.
        Thread.sleep(500)
        val texts = LinkedBlockingQueue<String>()
        val bins = LinkedBlockingQueue<ByteArray>()
        val other = LinkedBlockingQueue<Any>()
        val url = "ws://127.0.0.1:$port"
        val a = InternetRelayClient(url, "pich", "1234", {}, {})
        val b = InternetRelayClient(url, "pich", "1234", { texts.add(it) }, { bins.add(it) })
        val c = InternetRelayClient(url, "other", "1234", { other.add(it) }, { other.add(it) })
        val all = listOf(a, b, c).onEach { it.connect() }
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 20 ms until all three are connected or 5 s pass; the assert after it reports
        // a timeout.
        while (!all.all { it.isConnected } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(all.all { it.isConnected })

        a.send("""{"id":"m1","type":"TEXT","text":"hi"}""")
        a.sendBinary(byteArrayOf(1, 2, 3))

        assertEquals("""{"id":"m1","type":"TEXT","text":"hi"}""", texts.poll(5, TimeUnit.SECONDS))
        assertArrayEquals(byteArrayOf(1, 2, 3), bins.poll(5, TimeUnit.SECONDS))
        // By now both frames have reached b, so 300 ms of silence in the other room is enough to
        // show neither leaked there.
        assertNull(other.poll(300, TimeUnit.MILLISECONDS))
        all.forEach { it.close() }
        server.stop()
    }
}
