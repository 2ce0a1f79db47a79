/*
 * Drives the map screen of the running main activity under Robolectric and checks what it draws on
 * the MapLibreMap taken from the window's MapView: own marker, route points, rally marker,
 * geofence polygon, a teammate's marker going stale, the zoom button and tap-to-add route editing.
 * The second test checks that onboarding starts the offline map download and that its final status
 * and 100% progress show on the map screen. The helpers need a set order: the activity is launched
 * first, then the map tab is selected, and only then can the MapView be found and its map
 * delivered through the main looper.
 */
package com.gallanor.walkietalkie.map

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.descendants
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.gallanor.walkietalkie.MainActivity
import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.app
import com.gallanor.walkietalkie.fix
import com.gallanor.walkietalkie.launchMain
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.ownerWithPeer
import com.gallanor.walkietalkie.validatedWifi
import com.gallanor.walkietalkie.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The map and its offline bootstrap download on the MapLibre stand-in (stubs/MapLibreStandIns.kt). */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Asks ViewModelProvider on the activity's thread, so the test drives the same MainViewModel
     * instance the screen observes.
     */
    private fun vm(s: ActivityScenario<MainActivity>): MainViewModel {
        lateinit var vm: MainViewModel
        s.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    private fun mapView(s: ActivityScenario<MainActivity>): MapView {
        lateinit var v: MapView
        // Walks all descendants of the decor view and takes the first MapView; first() throws
        // NoSuchElementException if the map screen is not showing, which is why openMap selects
        // the tab before calling this.
        s.onActivity { v = (it.window.decorView as ViewGroup).descendants.filterIsInstance<MapView>().first() }
        return v
    }

    private fun openMap(s: ActivityScenario<MainActivity>): MapLibreMap {
        // Text alone could match more than one node, so the match is narrowed to the selectable
        // tab.
        compose.onNode(hasText("地圖") and isSelectable()).performClick()
        compose.waitForIdle()
        var map: MapLibreMap? = null
        mapView(s).getMapAsync { map = it }
        // getMapAsync hands back the map through the main looper, so each poll idles the looper
        // until the callback has set map.
        waitFor("map") { ShadowLooper.idleMainLooper(); map != null }
        return map!!
    }

    /** A finger tap [dx] px right of the map's centre. */
    private fun tapMap(v: MapView, dx: Float) {
        val t = SystemClock.uptimeMillis()
        // Down and up share one timestamp and sit at the vertical centre; x is centre plus dx, so
        // on a view 1080 px wide, dx 100 taps x 640. The looper then runs 400 ms so delayed tap
        // handling can finish.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { v.dispatchTouchEvent(MotionEvent.obtain(t, t, it, v.width / 2f + dx, v.height / 2f, 0)) }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
    }

    @Test
    fun mapShowsSelfRouteGeofenceAndRallyAndZooms() {
        launchMain().use { s ->
            val vm = vm(s)
            // Radius and enabled are set before the map exists; the centre only comes later from
            // the own position.
            vm.setGeofenceRadius(300); vm.setGeofenceEnabled(true)
            val map = openMap(s)
            // The screen sends what changes once the map is there; the camera follows the self fix.
            fix(25.033, 121.565)
            vm.setGeofenceCenterFromSelf()
            vm.setRallyPoint("北門")
            val zoom = map.cameraPosition.zoom
            compose.onAllNodesWithText("＋").onFirst().performClick()
            // One press of the first "＋" node must raise the zoom by exactly 1.
            assertEquals(zoom + 1, map.cameraPosition.zoom, 1e-9)
            // Route editing: two taps on the map, the first at its centre (the self fix).
            compose.onNodeWithText("點地圖加路線點").performScrollTo().performClick()
            compose.waitForIdle()
            // The camera follows the own position, so the first tap at the centre lands on it and
            // the route's first point gets latitude 25.033.
            tapMap(mapView(s), 0f); tapMap(mapView(s), 100f)
            compose.waitForIdle()
            assertEquals(25.033, vm.routeDraft.value.first().lat, 1e-6)
            // Compared as a set so marker order does not matter: own marker, two route points and
            // the rally marker.
            assertEquals(setOf("我", "路線點 1", "路線點 2", "📍 北門"), map.markers.map { it.title }.toSet())
            assertEquals(1, map.polylines.size)
            assertEquals(65, map.polygons.single().points.size)
            // A teammate's marker turns stale once its telemetry stops, here 29.5 s old and a text 1 s later.
            val peer = ownerWithPeer()
            // The report is 29.5 s old when sent and about 30.5 s old when the text arrives after
            // the 1 s wait, so the stale cut-off lies between those two ages.
            peer.send(peer.msg(MsgType.TELEMETRY).copy(latitude = 25.04, longitude = 121.57, timestamp = System.currentTimeMillis() - 29_500))
            waitFor("peer marker") { compose.waitForIdle(); map.markers.any { it.title == "Bob" } }
            // Both clocks move: sleep advances System.currentTimeMillis, used in the timestamp
            // above, and the looper is advanced 1 s as well.
            Thread.sleep(1_000); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            peer.send(peer.msg(MsgType.TEXT, "到了"))
            waitFor("stale marker") { compose.waitForIdle(); map.markers.any { it.title == "Bob · 離線最後位置" } }
            peer.socket.close()
            // On validated Wi-Fi, a view model made while the engine has a fix fetches the tiles near it.
            validatedWifi()
            // A new view model built from the application, not the activity, so only its own
            // start-up can trigger the nearby download.
            val next = MainViewModel(app)
            waitFor("near-me tiles") { ShadowLooper.idleMainLooper(); next.mapDownloadStatus.value == "附近街道圖已更新" }
        }
    }

    @Test
    fun onboardingStartsTheBootstrapDownloadToItsEnd() {
        launchMain().use { s ->
            val vm = vm(s)
            compose.onNodeWithText("開始使用").performClick()
            waitFor("download") { ShadowLooper.idleMainLooper(); vm.mapDownloadStatus.value == "中縮放地圖就緒" }
            assertEquals(100.0, vm.mapDownloadProgress.value!!, 1e-9)
            compose.onNode(hasText("地圖") and isSelectable()).performClick()
            compose.onAllNodesWithText("中縮放地圖就緒").assertCountEquals(2)
            compose.onNodeWithText("100%").assertExists()
        }
    }
}
