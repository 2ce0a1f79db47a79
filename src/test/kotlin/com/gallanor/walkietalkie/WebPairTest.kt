/*
 * Checks that WebPairActivity, started with dial code, auto-dial flag, relay URL and room extras,
 * loads a page whose host comes from the relay URL and whose query carries those values plus this
 * device's own dial code and session id.
 */
package com.gallanor.walkietalkie

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.gallanor.walkietalkie.core.WalkieEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebPairTest {
    /**
     * Searches the view tree depth-first for the first WebView and returns null when there is
     * none.
     */
    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test fun pairingPageLoadsForTheDialCodeRoomAndSession() {
        val intent = Intent(app, WebPairActivity::class.java)
            .putExtra(WebPairActivity.EXTRA_DIAL_CODE, "ABC123").putExtra(WebPairActivity.EXTRA_AUTO_DIAL, "1")
            .putExtra(WebPairActivity.EXTRA_RELAY_URL, "ws://127.0.0.1:8080").putExtra(WebPairActivity.EXTRA_RELAY_ROOM, "team-a")
        val activity = Robolectric.buildActivity(WebPairActivity::class.java, intent).setup().get()
        // Runs posted main-thread work so the page load has happened before its URL is read.
        ShadowLooper.idleMainLooper()
        val page = Uri.parse(shadowOf(find(activity.window.decorView)!!).lastLoadedUrl)
        assertEquals("http://127.0.0.1:8080", "${page.scheme}://${page.authority}")
        assertEquals(listOf("team-a", "ABC123", "1", WalkieEngine.selfDialCode(), WalkieEngine.selfSessionId()),
            listOf("room", "dial", "auto", "self", "session").map { page.getQueryParameter(it) })
    }
}
