/*
 * Runs MainActivity's real Compose screens under Robolectric, taps or types into a control and
 * checks the view-model state or stored preference it changes. The grant rule wraps the compose
 * rule, so the shared factory is cleared and permissions are granted before the activity exists.
 * vm looks up the activity's MainViewModel again on every read. Tabs are matched as selectable
 * nodes by title, so other text with the same words is not clicked instead.
 */
package com.gallanor.walkietalkie.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.gallanor.walkietalkie.MainActivity
import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.net.RelayPrefs
import com.gallanor.walkietalkie.ownerWithPeer
import com.gallanor.walkietalkie.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** One test per tab: a control on the real screen reaches its MainViewModel call. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter, so each test reads the Application created for it.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<MainActivity>()

    // Granted before the activity starts, so onCreate goes straight to onReadyAfterPermissions. The
    // view model factory keeps the first Application in a static; each test has a new one.
    private val grant = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
                // Granted on the shadow application before base.evaluate lets the compose rule
                // launch the activity.
                shadowOf(app).grantPermissions(
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS,
                )
                base.evaluate()
            }
        }
    }

    /**
     * grant is the outer rule, so its evaluate runs first and calls into compose. In the reverse
     * order the activity would start before the permissions exist.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(grant).around(compose)

    /**
     * ViewModelProvider on the activity returns the MainViewModel already in its store, not a new
     * one.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /**
     * A title alone could match labels elsewhere on screen; isSelectable keeps only the tab.
     */
    private fun openTab(title: String) = compose.onNode(hasText(title) and isSelectable()).performClick()

    @Test
    fun walkieCreateGroupStartsHosting() {
        compose.onNodeWithText("建立群組並邀請附近的人").performClick()
        compose.waitForIdle()
        // waitForIdle lets the click's effect settle before the status and the button label are
        // checked.
        assertEquals("正在建立群組…", vm.groupHostStatus.value)
        compose.onNodeWithText("正在建立並邀請…").assertExists()
    }

    @Test
    fun chatSendsTextAndListsConversations() {
        // A connected peer gives the sent text a recipient and lets the test read what the app
        // sends.
        val peer = ownerWithPeer()
        openTab("聊天")
        compose.onNodeWithText("訊息").performTextInput("營地見")
        compose.onNodeWithText("送出").performClick()
        // The sent text is in chat straight after the click, marked fromMe.
        assertTrue(vm.chat.value.any { it.fromMe && it.text == "營地見" })
        // A direct message from a peer waits, unread, in its own row of the list.
        val me = peer.receive { it.text == "營地見" }.senderId
        peer.send(peer.msg(MsgType.TEXT, "只給你").copy(ackTo = me))
        // Polls until the peer's unread count reaches exactly 1.
        waitFor("unread") { vm.unread.value[peer.id] == 1 }
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("群組").assertExists()
        // substring = false makes the count match only the text "1", so labels such as "10" do
        // not.
        compose.onNode(hasText("Bob") and hasText("1", substring = false)).assertExists()
        // Typed with nothing selected, a message goes to the group.
        compose.onNodeWithText("訊息").performTextInput("大家好")
        compose.onNodeWithText("送出").performClick()
        // A message sent with no conversation selected carries no ackTo.
        assertNull(peer.receive { it.text == "大家好" }.ackTo)
        compose.onNodeWithText("Bob").performClick()
        compose.onNodeWithText("只給你").assertExists()
        // Opening the conversation removes its unread entry rather than setting it to 0.
        assertNull(vm.unread.value[peer.id])
        // A clip still held when another tab is opened ends with its gesture and is sent.
        compose.onNodeWithText("按住錄語音").performTouchInput { down(center) }
        // Keeps pointer 0 down on the record button for 700 ms of real time before the tab is
        // touched.
        Thread.sleep(700)
        // A second pointer, id 1, presses and lifts on the team tab while pointer 0 is still held.
        compose.onNode(hasText("團隊") and isSelectable()).performTouchInput { down(1, center); up(1) }
        // waitForIdle on each poll lets Compose process the gesture's end and the send.
        waitFor("clip sent") { compose.waitForIdle(); vm.chat.value.any { it.fromMe && it.type == MsgType.VOICE_CLIP } }
        // Closes the peer's socket at the end of the test.
        peer.socket.close()
    }

    @Test
    fun safetySavesMedicalCard() {
        openTab("安全")
        // The field may lie below the visible area, so it is scrolled into view before typing.
        compose.onNodeWithText("血型").performScrollTo().performTextInput("O+")
        compose.onNodeWithText("儲存醫療卡").performScrollTo().performClick()
        // medBlood reads back the value the save stored.
        assertEquals("O+", vm.medBlood())
    }

    @Test
    fun teamAddsTask() {
        openTab("團隊")
        compose.onNodeWithText("新任務").performTextInput("搭帳篷")
        compose.onNodeWithText("新增").performClick()
        assertTrue(vm.tasks.value.any { it.text == "搭帳篷" && !it.done })
        // A second task goes through the same field and button after the first.
        compose.onNodeWithText("新任務").performTextInput("打水")
        compose.onNodeWithText("新增").performClick()
        assertTrue(vm.tasks.value.any { it.text == "打水" })
    }

    @Test
    fun settingsOfflineModeSwitch() {
        openTab("設定")
        compose.onNodeWithText("離線模式").performClick()
        // Checks the stored preference through RelayPrefs rather than through the view model.
        assertTrue(RelayPrefs.isOfflineMode(app))
    }
}
