/*
 * Builds a MainViewModel on validated Wi-Fi that joins a RelayRoomServer room saved in RelayPrefs,
 * then checks text both ways with an outside InternetRelayClient in the same room. It then walks
 * the mode switches: offline mode drops the relay, the mesh bridge brings it back, and
 * disableRelay leaves it up while the bridge is on. Finally an unparsable URL keeps the relay off
 * without stopping a later view model from starting.
 */
package com.gallanor.walkietalkie.net

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.validatedWifi
import com.gallanor.walkietalkie.waitFor
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.model.WireMessage
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    @Test fun relayCarriesMessagesAndTheModesConnectAndDropIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Validated Wi-Fi, which the relay's network monitor reports at once.
        validatedWifi()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val port = ServerSocket(0).use { it.localPort }
        val server = RelayRoomServer(port, "127.0.0.1").apply { start() }
        // Saved before the view model is built, so it finds the URL and room when it starts.
        RelayPrefs.save(app, "ws://127.0.0.1:$port", "team-a")
        val vm = MainViewModel(app)
        ShadowLooper.idleMainLooper()
        val texts = LinkedBlockingQueue<String>()
        val other = InternetRelayClient("ws://127.0.0.1:$port", "team-a", "", { texts.add(it) }, {})
        other.connect()
        waitFor("both in the room") { vm.relayConnected.value && other.isConnected }
        // Exactly one network callback: the relay's monitor is registered once, not per connect.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        vm.sendText("over the relay")
        // Same polling as in the LAN test: up to 8 s per frame, skipping non-TEXT frames.
        assertEquals("over the relay", generateSequence { texts.poll(8, TimeUnit.SECONDS)?.let(WireMessage::fromJson) }.first { it.type == MsgType.TEXT }.text)
        other.send(WireMessage(senderId = "web-1", senderName = "Web", type = MsgType.TEXT, text = "from the web").toJson())
        waitFor("relay text in chat") { vm.chat.value.any { it.text == "from the web" } }
        // Offline mode without bridge or aux drops the relay; the mesh bridge brings it back.
        vm.setOfflineMode(true)
        // Checked at once, with no wait: offline mode drops the relay synchronously.
        assertFalse(vm.relayConnected.value)
        vm.setMeshBridge(true)
        waitFor("bridge reconnects") { vm.relayConnected.value }
        vm.disableRelay()
        // With the mesh bridge on, disabling the relay still leaves it connected.
        assertEquals(true, vm.relayConnected.value)
        // A URL the client can't parse leaves the relay off, and the app still starts with it saved.
        vm.enableRelay("ws://bad host:8080", "team-a")
        assertFalse(vm.relayConnected.value)
        // Constructing a view model with the bad URL saved must not throw.
        MainViewModel(app)
        vm.setMeshBridge(false)
        other.close(); server.stop()
    }
}
