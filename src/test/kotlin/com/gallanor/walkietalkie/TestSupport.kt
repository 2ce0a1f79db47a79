package com.gallanor.walkietalkie

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.gallanor.walkietalkie.core.WalkieEngine
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.model.WireMessage
import java.net.Socket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A group member on 127.0.0.1 speaking the link's wire format: one WireMessage JSON per line. */
class Peer(val socket: Socket, val id: String = "peer-" + socket.localPort) {
    private val reader = socket.getInputStream().bufferedReader()
    private val writer = socket.getOutputStream().bufferedWriter()
    fun send(m: WireMessage) { writer.write(m.toJson() + "\n"); writer.flush() }
    fun msg(type: MsgType, text: String? = null) = WireMessage(senderId = id, senderName = "Bob", type = type, text = text)
    fun receive(timeoutMs: Int = 8_000, match: (WireMessage) -> Boolean): WireMessage {
        socket.soTimeout = timeoutMs
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) WireMessage.fromJson(reader.readLine() ?: error("closed")).let { if (match(it)) return it }
        error("no matching message")
    }
    companion object {
        fun join(): Peer = Peer(Socket("127.0.0.1", WalkieEngine.GROUP_PORT))
    }
}

fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 8_000
    while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20) }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A GPS fix fed through the platform LocationManager, which the Play services stand-in reads. */
fun fix(lat: Double, lon: Double) {
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS) // past the request's minimum interval
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    })
    ShadowLooper.idleMainLooper()
}

/** A phone's usual network: the active one is Wi-Fi with validated internet. */
fun validatedWifi() {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

/** The app as its users start it: the view model, permissions granted, sensors and loops running. */
fun readyViewModel(): MainViewModel {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.RECORD_AUDIO)
    return MainViewModel(app).also { it.onReadyAfterPermissions(); ShadowLooper.idleMainLooper() }
}

/** This device as group owner with one member joined. */
fun ownerWithPeer(): Peer {
    WalkieEngine.ensureVoiceLink(true, "")
    return Peer.join().also { waitFor("link") { WalkieEngine.connected.value } }
}
