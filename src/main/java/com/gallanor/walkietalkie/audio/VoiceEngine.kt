/*
 * Runs a two-way Opus voice link: a capture thread reads microphone frames, cleans them up with a
 * high-pass filter, gate and soft clip, passes a copy to onPcmFrame, encodes them and hands each
 * packet to sendAudio. Received packets go into a bounded deque through playReceived. A single
 * worker thread waits for a short prebuffer, decodes or conceals gaps, filters each frame and
 * writes it to a streaming AudioTrack. The volatile flags transmitting, fullDuplex and
 * playbackMuted link the two paths: while muted, or while transmitting in half-duplex, incoming
 * packets are rejected and the worker keeps emptying the queue. startPlayback or setAutoListen
 * brings up output, startTransmit and stopTransmit are called as a pair, and release tears
 * everything down.
 */
package com.gallanor.walkietalkie.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.sqrt

/**
 * Opus voice engine:
 * - Mic capture with AEC + NS, highpass + noise gate + soft clip, Opus encode
 * - Opus decode with route-dependent playback gain, playback on USAGE_VOICE_COMMUNICATION
 * - Prebuffering + PLC fill to smooth bursty packet arrivals
 *
 * Playback prebuffer is deliberately small (5 frames).
 */
class VoiceEngine(
    private val context: Context,
    private val sendAudio: (ByteArray) -> Unit,
    private val onPcmFrame: ((ShortArray) -> Unit)? = null,
) {
    /**
     * The codec's encode runs on the capture thread and its decode runs on the play worker;
     * frameSamples sets the length of every captured frame and of the silence frame.
     */
    private val codec = OpusCodec()
    private val frameSamples = codec.frameSamples

    /**
     * getMinBufferSize reports bytes and can return a negative error code; the floor of
     * frameSamples * 8 bytes guarantees room for at least four 16-bit mono frames.
     */
    private val minRecordBuffer = AudioRecord.getMinBufferSize(
        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
    ).coerceAtLeast(frameSamples * 8)

    /**
     * The floor of frameSamples * 20 bytes holds at least ten 16-bit frames of output.
     */
    private val minTrackBuffer = AudioTrack.getMinBufferSize(
        SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
    ).coerceAtLeast(frameSamples * 20)

    private var recordThread: Thread? = null
    private var playWorker: Thread? = null
    private var audioTrack: AudioTrack? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var autoGain: AutomaticGainControl? = null

    @Volatile
    private var transmitting = false

    @Volatile
    private var autoListen = false

    @Volatile
    private var playbackMuted = false

    @Volatile
    private var fullDuplex = false

    /**
     * Serves as the worker's loop condition; it is cleared in the worker's finally block, and
     * release clears it to ask the worker to stop.
     */
    private val playWorkerRunning = AtomicBoolean(false)

    // Bounded playback queue; the oldest packets are dropped when it fills up.
    private val playQueue = LinkedBlockingDeque<ByteArray>(MAX_PLAY_QUEUE)
    /**
     * These counters only feed the log lines and are zeroed in release.
     */
    private var packetsSent = 0
    private var packetsReceived = 0
    private var packetsDropped = 0
    private var plcFrames = 0

    // Set once PREBUFFER_FRAMES packets are queued.
    @Volatile
    private var playPrimed = false
    /**
     * Counts 8 ms polls in a row that found no packet; once it passes MAX_PLC_FRAMES, the worker
     * stops concealing and rebuffers.
     */
    private var consecutiveEmptyPolls = 0

    /**
     * Stays all zeros and is written whenever decodePlc yields null.
     */
    private val silenceFrame = ShortArray(frameSamples)

    val isTransmitting: Boolean get() = transmitting

    /** Start persistent RX output. */
    fun startPlayback() {
        // Because the worker calls this before every frame, the early-return branch is the usual
        // path. It resumes a paused track and reapplies the volume in case the output route has
        // changed.
        VoiceAudioRoute.activate(context)
        if (audioTrack != null) {
            runCatching { audioTrack?.play() }
            applyPlaybackVolume()
            return
        }

        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(minTrackBuffer)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.play() }

        applyPlaybackVolume()
        Log.d(TAG, "playback started (voice_comm, buf=$minTrackBuffer)")
    }

    /**
     * When enabled, playback starts right away, and every later received packet calls
     * startPlayback again.
     */
    fun setAutoListen(enabled: Boolean) {
        autoListen = enabled
        if (enabled) startPlayback()
    }

    /** Queue incoming Opus packet and drive playback worker. */
    fun playReceived(opusPacket: ByteArray) {
        // Packets are discarded before being queued while muted or during half-duplex transmit, so
        // nothing stale plays once transmit ends.
        if (opusPacket.isEmpty()) return
        if (playbackMuted) return
        if (transmitting && !fullDuplex) return
        if (autoListen) startPlayback()

        // Bound queue depth: drop the oldest packets once PLAY_QUEUE_DROP_AT is reached,
        // and again if the queue is still full.
        while (playQueue.size >= PLAY_QUEUE_DROP_AT) {
            // Example: with 22 packets queued, one is dropped, leaving 21, and the new packet
            // brings the depth back to 22. Depth therefore stays below the capacity of 28 unless
            // producers race each other.
            playQueue.pollFirst()
            packetsDropped++
        }
        // This branch is reached only if the deque is still full after trimming; it drops one more
        // old packet and retries once.
        if (!playQueue.offerLast(opusPacket)) {
            playQueue.pollFirst()
            packetsDropped++
            playQueue.offerLast(opusPacket)
        }

        // Priming here lets the worker skip its own 5 ms prebuffer sleep.
        if (!playPrimed && playQueue.size >= PREBUFFER_FRAMES) {
            playPrimed = true
        }

        ensurePlayWorker()
    }

    /**
     * Clearing playPrimed forces a fresh PREBUFFER_FRAMES wait before playback resumes.
     */
    private fun drainPlayQueue() {
        playQueue.clear()
        playPrimed = false
        consecutiveEmptyPolls = 0
    }

    /**
     * Synchronized so that concurrent playReceived calls cannot start two workers.
     */
    @Synchronized
    private fun ensurePlayWorker() {
        // Check if worker is already running — if the flag is true but the
        // thread is dead, reset so we can restart.
        if (playWorkerRunning.get()) {
            val worker = playWorker
            // A live worker means nothing needs to be done; a dead thread with the flag still set
            // falls through and is replaced.
            if (worker != null && worker.isAlive) return
            // Stale flag: thread died without clearing the flag. Fix it.
            if (playWorkerRunning.get()) playWorkerRunning.set(false)
        }
        // The compare-and-set makes exactly one caller win the right to spawn the thread.
        if (!playWorkerRunning.compareAndSet(false, true)) return

        playWorker = thread(name = "voice-play", priority = Thread.MAX_PRIORITY) {
            try {
                while (playWorkerRunning.get()) {
                    // The worker keeps running while output is suppressed, draining the queue
                    // every 20 ms instead of exiting.
                    if (playbackMuted || (transmitting && !fullDuplex)) {
                        drainPlayQueue()
                        Thread.sleep(20)
                        continue
                    }

                    // Pre-buffer a few frames before first play
                    if (!playPrimed) {
                        // Waits until PREBUFFER_FRAMES (5) packets are queued. This also applies
                        // after a failed reprime below, so recovery can need 5 frames rather than
                        // 2.
                        if (playQueue.size < PREBUFFER_FRAMES) {
                            Thread.sleep(5)
                            continue
                        }
                        playPrimed = true
                        consecutiveEmptyPolls = 0
                    }

                    // Wait up to 8 ms for the next packet.
                    val opusData = playQueue.pollFirst(8, TimeUnit.MILLISECONDS)

                    // Make sure the AudioTrack is running; idempotent
                    startPlayback()

                    val pcm: ShortArray = if (opusData != null) {
                        consecutiveEmptyPolls = 0
                        // If decoding fails, the frame is skipped: nothing is written and no
                        // concealment is produced, but the empty-poll count is still reset.
                        codec.decode(opusData) ?: continue
                    } else {
                        // Queue empty — decide: PLC or rebuffer pause.
                        consecutiveEmptyPolls++
                        if (consecutiveEmptyPolls > MAX_PLC_FRAMES) {
                            // Too many consecutive empty polls: pause until refilled.
                            playPrimed = playQueue.size >= REPRIME_FRAMES
                            // Trace: on the 16th empty poll in a row, 2 or more queued packets
                            // count as reprimed. The counter resets and this iteration still
                            // writes a concealment frame. With fewer, the counter resets, the
                            // worker sleeps, and it falls back to the 5-frame prebuffer.
                            if (!playPrimed) {
                                consecutiveEmptyPolls = 0
                                Thread.sleep(5)
                                continue
                            }
                            // Reprimed, reset counter and try again
                            consecutiveEmptyPolls = 0
                        }
                        // Inject PLC frame
                        plcFrames++
                        codec.decodePlc() ?: silenceFrame
                    }

                    // Both decoded and concealed frames pass through the RX filter, whose state
                    // carries over from frame to frame.
                    softenRxFrame(pcm)
                    // WRITE_BLOCKING paces the loop to the track's playback rate. With no track,
                    // wrote is 0 and the failure is logged.
                    val wrote = audioTrack?.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING) ?: 0
                    if (wrote <= 0) {
                        Log.w(TAG, "AudioTrack write failed: $wrote")
                    } else if (opusData != null) {
                        // Only real packets that were written successfully are counted, not
                        // concealment frames.
                        packetsReceived++
                        if (packetsReceived == 1 || packetsReceived % 50 == 0) {
                            Log.d(TAG, "rx packets=$packetsReceived dropped=$packetsDropped plc=$plcFrames q=${playQueue.size}")
                        }
                    }
                }
            } catch (e: InterruptedException) {
                // stopped
            } finally {
                // The flag is cleared on every exit path, including interrupts, so
                // ensurePlayWorker can start a new worker.
                playWorkerRunning.set(false)
            }
        }
    }

    /**
     * [duplex] true: keep RX playing while transmitting, unless output is on the speaker route.
     */
    fun startTransmit(duplex: Boolean = false) {
        // A repeat call while already transmitting is ignored, so its duplex argument has no
        // effect.
        if (transmitting) return
        fullDuplex = duplex

        VoiceAudioRoute.activate(context)
        startPlayback()
        // Received audio is muted unless duplex is requested and output is not on the speaker. For
        // example, duplex=true on the speaker still mutes, and duplex=false always mutes.
        val muteRx = !(duplex && !VoiceAudioRoute.isSpeakerRoute())
        if (muteRx) {
            playbackMuted = true
            applyPlaybackVolume()
            runCatching { audioTrack?.pause() }
        } else {
            playbackMuted = false
            applyPlaybackVolume()
        }

        // transmitting is set before the drain, so the worker's own drain loop takes over at once.
        transmitting = true
        drainPlayQueue()

        recordThread = thread(name = "ptt-record", priority = Thread.MAX_PRIORITY) {
            val recorder = try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minRecordBuffer
                )
            } catch (e: Exception) {
                Log.e(TAG, "AudioRecord init failed", e)
                // Clearing the flag makes isTransmitting report false, but playbackMuted stays set
                // until stopTransmit.
                transmitting = false
                return@thread
            }

            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord not initialized state=${recorder.state}")
                transmitting = false
                runCatching { recorder.release() }
                return@thread
            }

            // Effects are bound to this recorder's audio session before recording starts.
            attachEffects(recorder.audioSessionId)
            val frame = ShortArray(frameSamples)

            try {
                recorder.startRecording()
                Log.d(TAG, "transmit started duplex=$duplex aec=${echoCanceler != null}")
                while (transmitting) {
                    // A frame cut short because transmit stopped returns false and is never
                    // encoded.
                    if (readFullFrame(recorder, frame)) {
                        softenTxFrame(frame)
                        // The listener gets a copy because the same buffer is refilled on the next
                        // read.
                        onPcmFrame?.invoke(frame.copyOf(frameSamples))
                        val encoded = codec.encode(frame)
                        // A null encode result is dropped without counting it as sent.
                        if (encoded != null) {
                            sendAudio(encoded)
                            packetsSent++
                            if (packetsSent == 1 || packetsSent % 50 == 0) {
                                Log.d(TAG, "tx packets=$packetsSent")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Recording error", e)
            } finally {
                // Effects are released before the recorder, on the capture thread that created
                // them.
                releaseEffects()
                runCatching { recorder.stop() }
                runCatching { recorder.release() }
                Log.d(TAG, "transmit stopped sent=$packetsSent")
            }
        }
    }

    /**
     * Releasing first ensures effects from an earlier transmit are not left attached. Each effect
     * ends up null if creation returns null or throws.
     */
    private fun attachEffects(sessionId: Int) {
        releaseEffects()
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = runCatching {
                AcousticEchoCanceler.create(sessionId)?.apply { enabled = true }
            }.getOrNull()
        }
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = runCatching {
                NoiseSuppressor.create(sessionId)?.apply { enabled = true }
            }.getOrNull()
        }
        // AGC stays off.
        autoGain = null
        // A disabled or missing effect logs as false or null here.
        Log.d(TAG, "effects aec=${echoCanceler?.enabled} ns=${noiseSuppressor?.enabled} agc=off")
    }

    /**
     * Each release call is wrapped on its own, so one failure does not skip the others.
     */
    private fun releaseEffects() {
        runCatching { echoCanceler?.release() }
        runCatching { noiseSuppressor?.release() }
        runCatching { autoGain?.release() }
        echoCanceler = null
        noiseSuppressor = null
        autoGain = null
    }

    /** Apply current volume + mute state. */
    fun refreshOutputLevels() {
        applyPlaybackVolume()
    }

    /**
     * AudioTrack.getMaxVolume is 1.0, so the applied gain is 0.32 on the speaker, 0.85 on
     * Bluetooth and 0.92 otherwise, or 0 while muted.
     */
    private fun applyPlaybackVolume() {
        val track = audioTrack ?: return
        if (playbackMuted) {
            runCatching { track.setVolume(0f) }
            return
        }
        val maxVol = AudioTrack.getMaxVolume()
        val scale = when {
            VoiceAudioRoute.isSpeakerRoute() -> SPEAKER_PLAYBACK_GAIN
            VoiceAudioRoute.route == VoiceAudioRoute.OutputRoute.BLUETOOTH -> 0.85f
            else -> 0.92f
        }
        runCatching { track.setVolume(maxVol * scale) }
    }

    // Highpass feedback filter state (removes DC / low-frequency thump)
    private var hpf1In = 0f; private var hpf1Out = 0f
    /**
     * Filter and gate state persists across frames so filtering stays continuous between frames;
     * it is reset in stopTransmit and release.
     */
    private var hpf2In = 0f; private var hpf2Out = 0f
    private var rxHpfIn = 0f; private var rxHpfOut = 0f
    private var gateOpen = 1f

    /** Gentle TX cleanup: HPF, dynamic gate, and limiter-safe headroom. */
    private fun softenTxFrame(frame: ShortArray) {
        val speakerRoute = VoiceAudioRoute.isSpeakerRoute()
        val gain = if (speakerRoute) TX_GAIN_SPEAKER else TX_GAIN_EARPIECE

        var rmsEnergy = 0.0
        for (i in frame.indices) {
            // Two cascaded one-pole high-pass stages
            val x0 = frame[i].toFloat()
            // One-pole high-pass, y = R*(y_prev + x - x_prev). With R = 0.88 at 16 kHz, the cutoff
            // is roughly (1-R)*fs/2π ≈ 306 Hz per stage.
            val h1 = HPF_R * (hpf1Out + x0 - hpf1In)
            hpf1In = x0; hpf1Out = h1
            val h2 = HPF_R * (hpf2Out + h1 - hpf2In)
            hpf2In = h1; hpf2Out = h2
            // Energy is measured after the high-pass and before gain, so low rumble cannot hold
            // the gate open.
            rmsEnergy += h2 * h2
            frame[i] = h2.toInt().coerceIn(-32768, 32767).toShort()
        }

        val rms = sqrt(rmsEnergy / frame.size).toFloat()
        // Between the thresholds the target is linear; for example, rms 375 gives (375-200)/350 =
        // 0.5.
        val gateTarget = when {
            rms < GATE_CLOSE -> 0f
            rms > GATE_OPEN -> 1f
            else -> (rms - GATE_CLOSE) / (GATE_OPEN - GATE_CLOSE)
        }
        // The gate closes more slowly (12% per frame) than it opens (35%). From fully open with a
        // target of 0, it falls to 0.88 after one frame.
        gateOpen += (gateTarget - gateOpen) * if (gateTarget < gateOpen) 0.12f else 0.35f
        // The 0.08 floor attenuates quiet frames instead of silencing them; on the earpiece, the
        // minimum gain is 0.8*0.08 = 0.064.
        val effectiveGain = gain * gateOpen.coerceAtLeast(0.08f)

        for (i in frame.indices) {
            var s = frame[i].toFloat() * effectiveGain
            // Above ±18000 the slope drops to 0.2; for example, 28000 becomes 18000 + 10000*0.2 =
            // 20000.
            if (s > SOFT_CLIP) s = SOFT_CLIP + (s - SOFT_CLIP) * 0.2f
            if (s < -SOFT_CLIP) s = -SOFT_CLIP + (s + SOFT_CLIP) * 0.2f
            frame[i] = s.toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    /** Mild RX highpass — trims low rumble, preserves body. */
    private fun softenRxFrame(frame: ShortArray) {
        val speakerRoute = VoiceAudioRoute.isSpeakerRoute()
        // R = 0.97 gives a cutoff of about 76 Hz; the speaker's 0.90 gives about 255 Hz, cutting
        // more bass where it matters most.
        val r = if (speakerRoute) HPF_R_RX else 0.97f
        val rxGain = if (speakerRoute) RX_GAIN_SPEAKER else 1f
        for (i in frame.indices) {
            val x0 = frame[i].toFloat()
            val h = r * (rxHpfOut + x0 - rxHpfIn)
            rxHpfIn = x0; rxHpfOut = h
            frame[i] = (h * rxGain).toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    /**
     * read can return fewer samples than requested, so the loop accumulates them. A negative error
     * code aborts, a zero read waits 2 ms, and clearing transmitting ends the loop with a partial
     * frame, which returns false.
     */
    private fun readFullFrame(recorder: AudioRecord, frame: ShortArray): Boolean {
        var offset = 0
        while (offset < frame.size && transmitting) {
            val read = recorder.read(frame, offset, frame.size - offset)
            when {
                read < 0 -> return false
                read == 0 -> Thread.sleep(2)
                else -> offset += read
            }
        }
        return offset == frame.size
    }

    /**
     * Waits up to 500 ms for the capture thread, clears the mute and duplex flags so the worker
     * resumes, and forces a new prebuffer. It then restarts the track that startTransmit may have
     * paused.
     */
    fun stopTransmit() {
        transmitting = false
        recordThread?.join(500)
        recordThread = null
        playbackMuted = false
        fullDuplex = false
        hpf1In = 0f; hpf1Out = 0f; hpf2In = 0f; hpf2Out = 0f
        gateOpen = 1f
        drainPlayQueue()
        applyPlaybackVolume()
        runCatching { audioTrack?.play() }
    }

    /**
     * Transmit is stopped first so the recorder shuts down. The worker is then stopped through its
     * flag, and the interrupt wakes it from sleep or poll with an InterruptedException.
     */
    fun release() {
        stopTransmit()
        playWorkerRunning.set(false)
        playWorker?.interrupt()
        playWorker?.join(300)
        playWorker = null
        playQueue.clear()
        releaseEffects()
        runCatching { audioTrack?.stop() }
        runCatching { audioTrack?.release() }
        audioTrack = null
        VoiceAudioRoute.deactivate(context)
        packetsSent = 0
        packetsReceived = 0
        packetsDropped = 0
        plcFrames = 0
        playPrimed = false
        consecutiveEmptyPolls = 0
        hpf1In = 0f; hpf1Out = 0f; hpf2In = 0f; hpf2Out = 0f
        rxHpfIn = 0f; rxHpfOut = 0f
        gateOpen = 1f
    }

    companion object {
        private const val TAG = "VoiceEngine"

        // Capacity of the playback queue.
        private const val MAX_PLAY_QUEUE = 28

        // Queue depth at which the oldest packets start being dropped.
        private const val PLAY_QUEUE_DROP_AT = 22

        // Prebuffer 5 frames before starting playback.
        private const val PREBUFFER_FRAMES = 5

        // Queue depth needed to resume after too many empty polls.
        private const val REPRIME_FRAMES = 2

        /**
         * The number of empty 8 ms polls filled with concealment before the worker pauses to
         * rebuffer.
         */
        private const val MAX_PLC_FRAMES = 15
        /**
         * Used for both AudioRecord and AudioTrack.
         */
        private const val SAMPLE_RATE = 16_000

        private const val TX_GAIN_SPEAKER = 0.50f
        private const val TX_GAIN_EARPIECE = 0.80f
        private const val SPEAKER_PLAYBACK_GAIN = 0.32f
        private const val RX_GAIN_SPEAKER = 0.88f
        private const val HPF_R = 0.88f
        private const val HPF_R_RX = 0.90f
        /**
         * The gate thresholds are RMS values in 16-bit sample units, measured after the high-pass
         * filter.
         */
        private const val GATE_CLOSE = 200f
        private const val GATE_OPEN = 550f
        private const val SOFT_CLIP = 18_000f
    }
}
