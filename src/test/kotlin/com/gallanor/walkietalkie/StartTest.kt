package com.gallanor.walkietalkie

import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.gallanor.walkietalkie.net.RelayPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity started as a user does, with every permission of the manifest granted. */
fun launchMain(): ActivityScenario<MainActivity> {
    shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The app starts, shows its tabs, runs the onboarding once and, permissions granted, starts its sensors. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startShowsTabsAndStartsSensors() {
        assertTrue(app is PichApplication)
        launchMain().use {
            listOf("對講", "聊天", "地圖", "安全", "團隊", "設定").forEach { compose.onNode(hasText(it) and isSelectable()).assertExists() }
            compose.onNodeWithText("開始使用").performClick()
            compose.onNodeWithText("開始使用").assertDoesNotExist()
            assertTrue(RelayPrefs.isOnboardingDone(app))
            // onReadyAfterPermissions started the location updates: a GPS fix reaches the view model.
            fix(25.033, 121.565)
            it.onActivity { a -> assertEquals(25.033, ViewModelProvider(a)[MainViewModel::class.java].selfLocation.value!!.latitude, 1e-9) }
        }
    }
}
