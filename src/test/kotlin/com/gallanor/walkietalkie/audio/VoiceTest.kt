/*
 * Drives WalkieEngine's voice paths over a local socket. The shadow microphone feeds a 440 Hz
 * sine, and a Peer plays the group member. ShadowAudioOut records each buffer the engine plays.
 * Each test starts from link(), which makes this device group owner and waits for the peer to
 * connect. The tests then check push-to-talk, calls, voice clips and SOS recording, either by
 * decoding what crosses the wire or by counting loud played buffers.
 */
package com.gallanor.walkietalkie.audio

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gallanor.walkietalkie.Peer
import com.gallanor.walkietalkie.core.WalkieEngine
import com.gallanor.walkietalkie.waitFor
import com.gallanor.walkietalkie.model.MsgType
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.zip.ZipInputStream
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import com.gallanor.walkietalkie.stubs.ShadowAudioOut

/** The microphone says a 440 Hz tone; what the peer's track plays is checked for sound. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val e = WalkieEngine
    private lateinit var peer: Peer

    /**
     * Sample i of a 440 Hz sine with amplitude 8000 at 16 000 samples a second; tone(320) is 20
     * ms, 440 × 0.02 = 8.8 cycles.
     */
    private fun tone(n: Int) = ShortArray(n) { (8000 * sin(it * 2 * Math.PI * 440 / 16000)).toInt().toShort() }
    /**
     * A buffer counts as sound when any sample exceeds 1000 in magnitude, far below the 8000 peak,
     * while silence stays under it.
     */
    private fun loud(pcm: ShortArray) = pcm.maxOf { kotlin.math.abs(it.toInt()) } > 1000
    private val played get() = ShadowAudioOut.played.count(::loud)

    @Before fun link() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 5 ms and fills the requested size with the tone from phase zero, so
            // capture is paced instead of spinning.
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5); tone(size).copyInto(audioData, offset); return size
            }
        })
        e.init(ApplicationProvider.getApplicationContext<Application>())
        e.ensureVoiceLink(true, "")
        peer = Peer.join()
        waitFor("link") { e.connected.value }
    }

    /** Sends Opus frames of the tone the way a peer's push-to-talk does. */
    private fun peerTalks() = OpusCodec().let { c -> repeat(30) { peer.send(peer.msg(MsgType.AUDIO_FRAME).copy(blob = c.encode(tone(320)))) } }

    @Test fun pushToTalkEncodesSendsAndPlaysOnThePeer() {
        assertTrue(e.canPtt())
        e.pttDown()
        assertTrue(e.transmitting.value)
        val frame = peer.receive { it.type == MsgType.AUDIO_FRAME }
        e.pttUp()
        assertFalse(e.transmitting.value)
        // Either the first captured frame or the next AUDIO_FRAME must decode to sound.
        assertTrue(loud(OpusCodec().decode(frame.blob!!)!!) || loud(OpusCodec().decode(peer.receive { it.type == MsgType.AUDIO_FRAME }.blob!!)!!))
        peerTalks()
        waitFor("decoded and played") { played > 0 }
        // setVoiceOutputRoute returns the route in effect, here the one asked for.
        assertEquals(VoiceAudioRoute.OutputRoute.SPEAKER, e.setVoiceOutputRoute(VoiceAudioRoute.OutputRoute.SPEAKER))
        assertEquals(VoiceAudioRoute.OutputRoute.SPEAKER, e.getVoiceOutputRoute())
    }

    @Test fun callIsSeenJoinedWithTwoWayVoiceOrDismissed() {
        e.setVoiceOutputRoute(VoiceAudioRoute.OutputRoute.EARPIECE)
        assertTrue(e.requestCall())
        // The call request is not addressed to one peer: its ackTo is null, as for group text.
        assertNull(peer.receive { it.type == MsgType.CALL_REQUEST }.ackTo)
        // A CALL_CANCEL from the peer ends the outgoing call, which clears extendedVoiceMode.
        peer.send(peer.msg(MsgType.CALL_CANCEL))
        waitFor("call ended") { !e.extendedVoiceMode.value }
        peer.send(peer.msg(MsgType.CALL_REQUEST))
        waitFor("incoming call") { e.incomingCall.value?.callerId == peer.id }
        e.joinIncomingCall()
        assertTrue(e.extendedVoiceMode.value)
        // Joining starts sending microphone frames, which the peer sees before it talks back.
        peer.receive { it.type == MsgType.AUDIO_FRAME }
        peerTalks()
        waitFor("both directions") { played > 0 }
        peer.send(peer.msg(MsgType.CALL_REQUEST))
        waitFor("second call") { e.incomingCall.value != null }
        // Dismissing answers the caller with a CALL_CANCEL whose ackTo is the caller's id, and
        // leaves neither an incoming call nor extended voice mode.
        e.dismissIncomingCall()
        assertEquals(peer.id, peer.receive { it.type == MsgType.CALL_CANCEL }.ackTo)
        assertNull(e.incomingCall.value)
        assertFalse(e.extendedVoiceMode.value)
    }

    @Test fun voiceClipArrivesAndPlaysAndSosVoiceIsSavedForTheReport() {
        e.setActiveConv("group")
        // 700 ms of capture gives the clip several frames.
        e.startVoiceClip(); Thread.sleep(700); e.stopAndSendVoiceClip()
        val clip = peer.receive { it.type == MsgType.VOICE_CLIP }
        assertEquals(RelayVoiceStreamer.MIME, clip.mime)
        // The clip blob is a run of frames, each a big-endian unsigned 16-bit length followed by
        // that many Opus bytes; only the first frame is decoded.
        val input = DataInputStream(ByteArrayInputStream(clip.blob))
        val first = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
        assertTrue(loud(OpusCodec().decode(first)!!))
        // Sending the same clip back under a new id, with the peer as sender, makes it arrive as
        // an incoming chat item carrying voice bytes.
        peer.send(clip.copy(id = "clip-2", senderId = peer.id))
        waitFor("clip in chat") { e.chat.value.any { it.id == "clip-2" && it.voiceBytes != null } }
        e.playVoiceClip(clip.blob!!)
        waitFor("clip played") { played > 0 }
        e.startSosVoiceCapture(); assertTrue(e.sosRecording.value)
        Thread.sleep(500); e.stopAndSaveSosVoice()
        assertFalse(e.sosRecording.value)
        // Collects every entry name of the activity zip; the SOS capture must be among them as
        // sos-voice.opus.
        val names = ZipInputStream(e.buildActivityZip().inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertTrue(names.toString(), "sos-voice.opus" in names)
    }
}
