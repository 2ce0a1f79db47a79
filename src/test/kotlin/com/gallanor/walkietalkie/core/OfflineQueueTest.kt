/*
 * Checks the offline queue. Texts sent without a link are held as queued. Sending 101 drops the
 * oldest, m0, and raises a banner, which can be dismissed. Once the engine becomes owner and a
 * peer joins, the queue flushes in order from m1 to m100. The last message then turns sent.
 */
package com.gallanor.walkietalkie.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gallanor.walkietalkie.Peer
import com.gallanor.walkietalkie.waitFor
import com.gallanor.walkietalkie.model.MsgType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    @Test fun sentWithNoLinkIsQueuedThenDeliveredWhenALinkComesUp() {
        val e = WalkieEngine.apply { init(ApplicationProvider.getApplicationContext<Application>()) }
        repeat(101) { e.sendText("m$it") }
        assertEquals("queued", e.chat.value.last().status)
        assertTrue("overflow drops the oldest and shows the banner", e.offlineQueueFullBanner.value)
        e.dismissOfflineQueueFullBanner()
        assertFalse(e.offlineQueueFullBanner.value)
        e.ensureVoiceLink(true, "")
        val p = Peer.join()
        assertEquals("m1", p.receive { it.type == MsgType.TEXT }.text)
        assertEquals("m100", p.receive { it.text == "m100" }.text)
        waitFor("marked sent") { e.chat.value.last().status == "sent" }
    }
}
