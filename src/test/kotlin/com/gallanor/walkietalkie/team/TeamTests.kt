/*
 * Drives MainViewModel with one joined peer under Robolectric, then checks three things: what the
 * peer receives, what the text-to-speech shadow has spoken and how many notifications are posted.
 * Each test starts with speakingApp, which readies the view model, completes text-to-speech setup
 * by hand and returns the peer. Peer.says then sends a text and waits until it shows in vm.chat,
 * so the assertions after it run only once the message has arrived.
 */
package com.gallanor.walkietalkie.team

import android.app.NotificationManager
import android.speech.tts.TextToSpeech
import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.Peer
import com.gallanor.walkietalkie.app
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.ownerWithPeer
import com.gallanor.walkietalkie.readyViewModel
import com.gallanor.walkietalkie.waitFor
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Reads the last TextToSpeech instance the app created; the !! fails the test if none was made.
 */
private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()!!)
private fun spoken(): List<String> = tts().spokenTextList
private fun notified() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size

/** Starts the app and its text-to-speech, and joins one peer. */
private fun speakingApp(): Pair<MainViewModel, Peer> {
    val vm = readyViewModel()
    // Reports successful setup through the listener the app registered, so the app can speak in
    // these tests.
    tts().onInitListener.onInit(TextToSpeech.SUCCESS)
    return vm to ownerWithPeer()
}

private fun Peer.says(text: String, vm: MainViewModel) {
    send(msg(MsgType.TEXT, text))
    // Waits on chat, not on speech, because a muted message leaves nothing spoken to wait for.
    waitFor("'$text' arrived") { vm.chat.value.any { it.text == text } }
}

@RunWith(RobolectricTestRunner::class)
class TeamTest {
    @Test fun taskIsAnnouncedRoleTravelsAndQuietHoursMute() {
        val (vm, peer) = speakingApp()
        vm.addTask("  bring water ")
        // The task text reaches the peer trimmed and prefixed, as a TEXT message.
        assertEquals("📋 任務：bring water", peer.receive { it.type == MsgType.TEXT }.text)
        // Index 0 is the single task just added; true marks it done.
        vm.toggleTask(0, true)
        assertEquals(listOf(TeamPrefs.TaskItem("bring water", true)), vm.tasks.value)
        vm.setTeamRole("medic"); vm.setRoleDisplayName("Doc")
        // The role and its display name both travel in one TELEMETRY message.
        val tel = peer.receive { it.type == MsgType.TELEMETRY }
        assertEquals("medic" to "Doc", tel.role to tel.roleName)
        // The quiet window runs from the current hour to the next and wraps at midnight: at 23 it
        // is 23 to 0, so now always falls inside it.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        vm.setQuietHours(true, hour, (hour + 1) % 24)
        peer.says("shh", vm)
        // While quiet hours are on, no spoken text contains the message.
        assertTrue(spoken().none { "shh" in it })
        // The same window, now switched off, so the next message is spoken.
        vm.setQuietHours(false, hour, (hour + 1) % 24)
        peer.says("loud", vm)
        assertTrue(spoken().any { "loud" in it })
    }
}

@RunWith(RobolectricTestRunner::class)
class AnnounceTest {
    /**
     * Foreground with the screen on gives neither speech nor a notification. Screen off speaks.
     * Background with the screen on speaks and notifies.
     */
    @Test fun incomingMessagesAreSpokenOrNotifiedByForegroundAndScreen() {
        val (vm, peer) = speakingApp()
        vm.setForeground(true); vm.setScreenInteractive(true)
        peer.says("seen on screen", vm)
        assertTrue(spoken().isEmpty() && notified() == 0)
        vm.setScreenInteractive(false)
        peer.says("screen off", vm)
        // single() also fails if more than one utterance was spoken.
        assertTrue(spoken().single().contains("screen off") && notified() == 0)
        vm.setForeground(false); vm.setScreenInteractive(true)
        peer.says("in background", vm)
        // Counts are cumulative, so two utterances means the background message was spoken too.
        assertEquals(2, spoken().size)
        assertEquals(1, notified())
    }
}
