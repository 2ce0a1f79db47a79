/*
 * Robolectric checks of the safety features of MainViewModel, each test starting from
 * readyViewModel and feeding positions through the location helper and messages through a test
 * peer from ownerWithPeer. They cover the barometric floor and its calibration, the off-route
 * guardian and its SMS and dialer escalation, geofence exit alerts, SOS and rally messages and
 * pins, timed check-ins, the medical card and its QR code, the distance alarm for locked peers and
 * the zipped activity report sent to the share sheet. The started and notified helpers read what
 * the app launched or posted through Robolectric shadows.
 */
package com.gallanor.walkietalkie.safety

import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import com.gallanor.walkietalkie.app
import com.gallanor.walkietalkie.core.runCheckinTimer
import com.gallanor.walkietalkie.fix
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.ownerWithPeer
import com.gallanor.walkietalkie.readyViewModel
import com.gallanor.walkietalkie.waitFor
import java.util.zip.ZipInputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/**
 * Pops the next started activity, so each call consumes one and the order of calls decides which
 * intent is returned; throws if none was started.
 */
private fun started(): Intent = shadowOf(app).nextStartedActivity ?: error("no activity started")
/**
 * Collects the text extra of every posted notification.
 */
private fun notified(): List<String> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    .map { it.extras.getCharSequence("android.text").toString() }

@RunWith(RobolectricTestRunner::class)
class LocationAndFloorTest {
    @Test fun ownFixAndBarometricFloorShowAndCalibrate() {
        val sm = app.getSystemService(SensorManager::class.java)
        // The pressure sensor is added before the view model is built, so it finds a barometer.
        val baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        shadowOf(sm).addSensor(baro)
        val vm = readyViewModel()
        fix(25.0330, 121.5654)
        assertEquals(25.0330, vm.selfLocation.value!!.latitude, 1e-6)
        assertEquals(5f, vm.selfLocationAccuracy.value)
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro).setValues(floatArrayOf(1000f)).build())
        assertFalse(vm.calibrated.value)
        assertNotNull(vm.selfFloor.value)
        // Calibrating at floor 3 ties the current 1000 hPa reading to floor 3, so 999.64 hPa reads
        // as floor 4.
        vm.calibrateFloor(3)
        assertTrue(vm.calibrated.value)
        // 0.36 hPa lower is about one floor (3 m) higher.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro).setValues(floatArrayOf(999.64f)).build())
        assertEquals(4, vm.selfFloor.value)
    }
}

@RunWith(RobolectricTestRunner::class)
class GuardianTest {
    @Test fun offRouteWalkAlertsAndEscalationOpensSmsAndDialer() {
        val vm = readyViewModel()
        fix(25.0000, 121.5000)
        // Route runs due north from the current position (25.0, 121.5) to 25.01.
        vm.addCurrentLocationToRoute(); vm.addRoutePoint(25.0100, 121.5000); vm.saveRoute()
        vm.setEmergencyContact("Mom", "0912345678")
        vm.setSafetyThreshold(50)
        vm.setGuardEnabled(true)
        fix(25.0050, 121.5100)
        waitFor("off course") { vm.guardianState.value.offCourse }
        // 0.01° of longitude at latitude 25° is about 111,320 × cos 25° ≈ 1,009 m east of the
        // route line, above the 900 m bound and far past the 50 m threshold.
        assertTrue(vm.guardianState.value.deviationMeters > 900)
        vm.guardianNotifyNow()
        // Keyed by action, so the SMS and dialer intents may be started in either order.
        val opened = listOf(started(), started()).associateBy { it.action }
        assertEquals("smsto:0912345678", opened[Intent.ACTION_SENDTO]!!.dataString)
        assertEquals("tel:0912345678", opened[Intent.ACTION_DIAL]!!.dataString)
        assertEquals(Decision.NOTIFIED, vm.guardianState.value.decision)
    }
}

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    @Test fun leavingTheFenceChangesTheStatusAndAlerts() {
        val vm = readyViewModel()
        val peer = ownerWithPeer()
        fix(25.0000, 121.5000)
        // From a centre at 25.0, the move to 25.01 is about 1,112 m north, well outside the 200 m
        // radius.
        vm.setGeofenceCenterFromSelf(); vm.setGeofenceRadius(200); vm.setGeofenceEnabled(true)
        assertTrue(vm.geofenceStatus().value, vm.geofenceStatus().value.startsWith("圍籬內"))
        fix(25.0100, 121.5000)
        waitFor("outside") { vm.geofenceStatus().value.startsWith("⚠️") }
        assertTrue(peer.receive { it.type == MsgType.TEXT }.text!!.contains("已離開活動圍籬"))
        assertTrue(notified().any { "已離開活動圍籬" in it })
    }
}

@RunWith(RobolectricTestRunner::class)
class SosTest {
    @Test fun sosReachesPeersWithPositionAndTheirSosBecomesAPin() {
        val vm = readyViewModel()
        val peer = ownerWithPeer()
        vm.setEmergencyContact("Mom", "0912345678")
        fix(25.0, 121.5)
        assertTrue(vm.broadcastSos("fell"))
        val sos = peer.receive { it.type == MsgType.SOS }
        assertEquals("fell" to 25.0, sos.text to sos.latitude)
        // SOS also opens an SMS to the emergency contact.
        assertEquals("smsto:0912345678", started().dataString)
        peer.send(peer.msg(MsgType.SOS, "help").copy(latitude = 25.1, longitude = 121.6))
        waitFor("sos pin") { vm.mapAlertPin().value?.kind == "sos" }
        assertEquals(25.1, vm.mapAlertPin().value!!.lat, 0.0)
    }
}

@RunWith(RobolectricTestRunner::class)
class RallyTest {
    @Test fun rallyPointReachesPeersAsAPinAndOpensInMaps() {
        val vm = readyViewModel()
        val peer = ownerWithPeer()
        // Without a known own position, no rally point is set and the call returns false.
        assertFalse("no fix, no rally point", vm.setRallyPoint("gate"))
        fix(25.0, 121.5)
        assertTrue(vm.setRallyPoint("gate"))
        assertEquals("gate", peer.receive { it.type == MsgType.RALLY }.text)
        assertTrue(vm.callRallyAll("now"))
        assertEquals(25.0, peer.receive { it.type == MsgType.RALLY_CALL }.latitude)
        peer.send(peer.msg(MsgType.RALLY_CALL, "here").copy(latitude = 25.2, longitude = 121.7))
        // A peer's rally call becomes a flashing rally pin at its coordinates.
        waitFor("rally pin") { vm.mapAlertPin().value?.let { it.kind == "rally" && it.flash && it.lat == 25.2 } == true }
        vm.openRallyInMaps(25.2, 121.7)
        assertEquals("geo", started().data!!.scheme)
    }
}

@RunWith(RobolectricTestRunner::class)
class CheckinTest {
    @Test fun checkinIsSentNowAndOnTheTimer() {
        val vm = readyViewModel()
        val peer = ownerWithPeer()
        vm.sendCheckin()
        assertEquals("✅ 報平安", peer.receive { it.type == MsgType.TEXT }.text)
        vm.setCheckinMinutes(1)
        vm.setCheckinEnabled(true)
        assertTrue(vm.isCheckinEnabled())
        // Setting 1 minute reads back 5, so the stored interval is at least 5 here.
        assertEquals(5, vm.getCheckinMinutes())
        // The engine's timer loop, on virtual time: a check-in once the interval has passed.
        runTest {
            val timer = launch { runCheckinTimer(vm.getCheckinMinutes()) }
            // On runTest's virtual clock, 1 ms before the 5 minutes pass nothing is due; the next
            // 2 ms cross the mark.
            advanceTimeBy(5 * 60_000L - 1)
            advanceTimeBy(2)
            timer.cancel()
        }
        assertEquals("✅ 報平安", peer.receive { it.type == MsgType.TEXT }.text)
        vm.setCheckinEnabled(false)
    }
}

@RunWith(RobolectricTestRunner::class)
class MedCardTest {
    @Test fun savedFieldsSurviveARestartAndMakeAQr() {
        readyViewModel().saveMedCard("O+", "peanuts", "asthma", "0911")
        // A second view model reads back what the first saved, so the card is kept across
        // restarts.
        val vm = readyViewModel()
        assertEquals(listOf("O+", "peanuts", "asthma", "0911"), listOf(vm.medBlood(), vm.medAllergies(), vm.medNotes(), vm.medPhone()))
        assertEquals("p2p-med:O+|peanuts|asthma|0911", vm.medCardQrPayload())
        assertEquals(512, MedCardQr.encodeBitmap(vm.medCardQrPayload()!!)!!.width)
    }
}

@RunWith(RobolectricTestRunner::class)
class LockAlarmTest {
    @Test fun lockedPeerBeyondTheThresholdRaisesTheAlarm() {
        val vm = readyViewModel()
        val peer = ownerWithPeer()
        fix(25.0, 121.5)
        // 0.0005° of latitude is about 56 m, under the 100 m threshold set next, so locking raises
        // no alarm.
        peer.send(peer.msg(MsgType.TELEMETRY).copy(latitude = 25.0005, longitude = 121.5))
        waitFor("telemetry") { peer.id in vm.peerTelemetry.value }
        vm.setThreshold(100)
        vm.toggleLockPeer(peer.id)
        assertEquals(setOf(peer.id), vm.lockedPeerIds.value)
        assertTrue(notified().isEmpty())
        // 0.005° is about 556 m, past 100 m, so the locked peer now triggers a notification.
        peer.send(peer.msg(MsgType.TELEMETRY).copy(latitude = 25.005, longitude = 121.5))
        waitFor("alarm") { notified().any { "超過 100m" in it } }
        vm.clearLockedPeers()
        assertTrue(vm.lockedPeerIds.value.isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class ActivityReportTest {
    @Test fun zipWithGpxAndHtmlGoesToTheShareSheet() {
        val vm = readyViewModel()
        fix(25.0, 121.5)
        // Two positions about 111 m apart give the report a track.
        fix(25.001, 121.5)
        vm.shareActivityReport()
        waitFor("chooser") { ShadowLooper.idleMainLooper(); shadowOf(app).peekNextStartedActivity() != null }
        // The started activity is a chooser wrapping the real SEND intent in EXTRA_INTENT.
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("com.gallanor.walkietalkie.fileprovider", uri.authority)
        // Lists the name of each zip entry until nextEntry returns null.
        val names = ZipInputStream(app.contentResolver.openInputStream(uri)).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertTrue(names.toString(), names.any { it.endsWith(".gpx") } && names.any { it.endsWith(".html") })
    }
}
