/*
 * Checks that relay and name settings reach the watch as a data item, both at start-up and again
 * when stay-behind changes. config finds the single item at WearConfigSync.CONFIG_PATH in the
 * Wearable stub's in-memory store and decodes its DataMap. It gives null until something has been
 * put there.
 */
package com.gallanor.walkietalkie.wear

import android.os.Build
import com.gallanor.walkietalkie.app
import com.gallanor.walkietalkie.net.RelayPrefs
import com.gallanor.walkietalkie.readyViewModel
import com.gallanor.walkietalkie.stubs.ShadowWearable
import com.gallanor.walkietalkie.waitFor
import com.google.android.gms.wearable.DataMapItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearConfigSyncTest {
    private fun config() = ShadowWearable.items.values.singleOrNull { it.uri.path == WearConfigSync.CONFIG_PATH }
        ?.let { DataMapItem.fromDataItem(it).dataMap }

    @Test fun relayAndNameSettingsReachTheWatchAtStartAndOnStayBehind() {
        // Set before readyViewModel, so the start-up push already carries this pin.
        RelayPrefs.setRoomPin(app, "4321")
        val vm = readyViewModel()
        waitFor("pushed at start") { config() != null }
        assertEquals(listOf("ws://127.0.0.1:8080", "pich", "4321", Build.MODEL),
            listOf("relay_url", "relay_room", "relay_pin", "device_name").map { config()!!.getString(it) })
        assertEquals(false, config()!!.getBoolean("stay_behind"))
        vm.setStayBehind(true)
        waitFor("pushed on stay behind") { config()!!.getBoolean("stay_behind") }
    }
}
