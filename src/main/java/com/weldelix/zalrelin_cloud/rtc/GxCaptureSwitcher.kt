package com.weldelix.zalrelin_cloud.rtc

import android.annotation.SuppressLint
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Field
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The ONLY component allowed to touch WebRTC's audio input: AEC/NS effects, the
 * microphone mute switch ([userMute OR autoMute]) AND the capture SOURCE swap
 * (VOICE_COMMUNICATION or the original source). The source swap is a full
 * stop/re-init of the capture, so it is only done when the action changes it.
 */
class GxCaptureSwitcher(
    private val adm: () -> JavaAudioDeviceModule?,
    private val executor: () -> ExecutorService?
) {
    /**
     * Used only to delay attach retries; the work itself is posted back to the executor.
     */
    private val main = Handler(Looper.getMainLooper())

    /** The user's own mute request; the engine is muted when this or the auto mute is set. */
    @Volatile var userMuted = false
        /**
         * Only setUserMute writes this, so every mute change goes through muteLock.
         */
        private set
    private val muteLock = Any()
    @Volatile private var autoMuted = false

    /**
     * Volatile because the retry check on the main thread compares it with the action it carries.
     */
    @Volatile private var action: OtherAppAudioPolicy.Action = OtherAppAudioPolicy.Action.NONE
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    /**
     * 0 means no effects are attached.
     */
    private var effectsSession: Int = 0
    /**
     * Read once from the capture and kept, so later switches to VOICE_COMMUNICATION never
     * overwrite the source to restore.
     */
    private var originalSource: Int? = null

    /** Transitions run on the executor, never on the caller's thread. */
    fun apply(next: OtherAppAudioPolicy.Action) = run { applyOnWorker(next, 0) }

    /**
     * NONE clears the auto mute, releases effects and restores the original source.
     */
    fun reset() = run { applyOnWorker(OtherAppAudioPolicy.Action.NONE, 0) }

    /**
     * Records the user's mute and applies [userMute OR autoMute] to the engine
     * under the same lock as the auto mute; returns the resulting engine mute.
     */
    fun setUserMute(muted: Boolean): Boolean = synchronized(muteLock) {
        userMuted = muted
        val engineMuted = OtherAppAudioPolicy.engineMute(userMuted, autoMuted)
        adm()?.setMicrophoneMute(engineMuted)
        engineMuted
    }

    private fun applyOnWorker(next: OtherAppAudioPolicy.Action, attempt: Int) {
        // Set first so retries queued for an older action see it replaced and stop.
        action = next

        val wantVc = next == OtherAppAudioPolicy.Action.VOICE_COMMUNICATION
        val wantEffects = wantVc || next == OtherAppAudioPolicy.Action.PLATFORM_EFFECTS
        setAutoMute(next == OtherAppAudioPolicy.Action.MUTE)
        // Effects no longer wanted are released before any capture restart.
        if (!wantEffects) releaseEffects()

        val record = webRtcAudioRecord()
        if (record != null) {
            val orig = originalSource ?: readSource(record)?.also { originalSource = it }
            if (orig != null) {
                val targetSource = if (wantVc) MediaRecorder.AudioSource.VOICE_COMMUNICATION else orig
                val current = readSource(record)
                // An unreadable current source is treated as different and forces a switch.
                if (current == null || current != targetSource) switchSource(record, targetSource, orig)
            }
        }

        if (!wantEffects) return
        // Best-effort effects, retried while the capture has no session yet. The retry
        // carries this same `next` and only runs if no newer action has replaced it.
        if (!attachEffects(record) && attempt < MAX_ATTACH_ATTEMPTS) {
            // At most 5 retries 300 ms apart, about 1.5 s, before attaching is given up.
            main.postDelayed({
                run { if (action == next) applyOnWorker(next, attempt + 1) }
            }, ATTACH_RETRY_MS)
        }
    }

    private fun setAutoMute(muted: Boolean) {
        synchronized(muteLock) {
            // Unchanged auto mute skips a redundant setMicrophoneMute.
            if (autoMuted == muted) return
            autoMuted = muted
            adm()?.setMicrophoneMute(
                OtherAppAudioPolicy.engineMute(userMuted, autoMuted)
            )
        }
    }

    /** Returns false while there is no capture session, true once effects were attached to it. */
    private fun attachEffects(record: Any?): Boolean {
        // No capture or no AudioRecord yields session 0, which means retry later.
        val session = record?.let { recorder(it)?.audioSessionId } ?: 0
        if (session <= 0) return false
        // The same session with at least one live effect keeps its effects.
        if (session == effectsSession && (aec != null || ns != null)) return true
        releaseEffects()
        effectsSession = session
        aec = if (AcousticEchoCanceler.isAvailable()) create { AcousticEchoCanceler.create(session) } else null
        ns = if (NoiseSuppressor.isAvailable()) create { NoiseSuppressor.create(session) } else null
        describe(aec)
        describe(ns)
        // True even when neither effect exists on the device, which ends the retries.
        return true
    }

    /**
     * A failed or null create yields null instead of throwing.
     */
    private fun <E : AudioEffect> create(make: () -> E?): E? = runCatching {
        make()?.apply { setEnabled(true) }
    }.getOrNull()

    private fun describe(effect: AudioEffect?): String = if (effect == null) "none" else runCatching {
        "${effect.descriptor.name}/${effect.descriptor.implementor} enabled=${effect.enabled}"
    }.getOrDefault("attached")

    private fun releaseEffects() {
        if (aec == null && ns == null) return
        runCatching { aec?.release() }
        runCatching { ns?.release() }
        aec = null; ns = null; effectsSession = 0
    }

    /**
     * Errors in the block are swallowed so one failed transition does not reach the executor
     * thread.
     */
    private fun run(block: () -> Unit) {
        val executor = this.executor() ?: return
        try {
            executor.execute {
                try {
                    block()
                } catch (_: Throwable) {
                }
            }
        } catch (_: RejectedExecutionException) {
            // The executor is shut down; nothing left to switch.
        }
    }

    // --- WebRtcAudioRecord reflection: private field and method names of
    //     org.webrtc's implementation. ------------------------------------------

    private fun webRtcAudioRecord(): Any? = runCatching {
        adm()?.let { module -> field(module, "audioInput").get(module) }
    }.getOrNull()

    /**
     * getDeclaredField sees only the object's own class, not its superclasses.
     */
    private fun field(instance: Any, name: String): Field =
        instance.javaClass.getDeclaredField(name).apply { isAccessible = true }

    private fun readSource(inputBox: Any): Int? =
        runCatching { field(inputBox, "audioSource").getInt(inputBox) }
            .getOrNull()

    private fun recorder(inputBox: Any): AudioRecord? =
        runCatching { field(inputBox, "audioRecord").get(inputBox) as? AudioRecord }.getOrNull()

    /**
     * Stop/re-init at the requested source, mirroring WebRtcAudioRecord.startRecording
     * under its own state lock. If the capture does not come back up at the requested
     * source, the original source is restored and the capture restarted on it.
     */
    @SuppressLint("MissingPermission")
    private fun switchSource(inputBox: Any, target: Int, original: Int) {
        val inputClass = inputBox.javaClass
        // Without the capture's state lock no switch is attempted.
        val lock = field(inputBox, "audioRecordStateLock").get(inputBox) ?: return
        synchronized(lock) {
            val audioSource = field(inputBox, "audioSource")
            // Recording means both an AudioRecord and a running audio thread exist.
            val wasRecording = recorder(inputBox) != null &&
                field(inputBox, "audioThread").get(inputBox) != null
            audioSource.setInt(inputBox, target)
            // When idle, only the field changes; the capture picks it up on its next start.
            if (!wasRecording) return // adopted on the next startRecording
            // Effects are bound to the old session, which the restart replaces; applyOnWorker
            // reattaches them afterwards.
            releaseEffects()

            // Read before the stop so the restart uses the same format.
            val sampleRate = field(inputBox, "sampleRate").getInt(inputBox)
            val channelCount = field(inputBox, "channelCount").getInt(inputBox)
            val requestedStart = field(inputBox, "clientCalledStartRecording")
            val pendingStart = requestedStart.get(inputBox) as AtomicBoolean
            val receivedStart = field(inputBox, "nativeCalledStartRecording")
                .get(inputBox) as AtomicBoolean
            // This restart is not a stop the application asked for: clear both start
            // flags for the internal stop and restore them afterwards.
            val clientWasStarting = pendingStart.get()
            val nativeWasStarting = receivedStart.get()
            pendingStart.set(false)
            receivedStart.set(false)
            try {
                inputClass.getDeclaredMethod("stopRecordingIfNeededImpl")
                    .apply { isAccessible = true }
                    .invoke(inputBox)
            } finally {
                pendingStart.set(clientWasStarting)
                receivedStart.set(nativeWasStarting)
            }

            val init = inputClass.getDeclaredMethod(
                "initRecordingImpl",
                Integer.TYPE, Integer.TYPE, java.lang.Boolean.TYPE
            ).apply { isAccessible = true }
            val start = inputClass.getDeclaredMethod("startRecordingImpl").apply { isAccessible = true }
            // start is invoked only if init returned a non-negative value.
            val restarted =
                (init.invoke(inputBox, sampleRate, channelCount, true) as Int) >= 0 &&
                    (start.invoke(inputBox) as Boolean)

            // If the requested source could not bring the stream up, go back to the original one.
            if (!restarted && target != original) {
                runCatching {
                    // Stops only a capture that still has an AudioRecord, with the same start-flag
                    // handling as above.
                    if (recorder(inputBox) != null) {
                        pendingStart.set(false)
                        receivedStart.set(false)
                        try {
                            inputClass.getDeclaredMethod("stopRecordingIfNeededImpl")
                                .apply { isAccessible = true }
                                .invoke(inputBox)
                        } finally {
                            pendingStart.set(clientWasStarting)
                            receivedStart.set(nativeWasStarting)
                        }
                    }
                }
                audioSource.setInt(inputBox, original)
                // If init fails on the original source, the capture stays stopped, and a failed
                // start is not retried.
                if ((init.invoke(inputBox, sampleRate, channelCount, true) as Int) >= 0) {
                    start.invoke(inputBox) as Boolean
                }
            }
        }
    }

    companion object {
        private const val TAG = "GxOtherAppAudio"
        private const val ATTACH_RETRY_MS = 300L
        private const val MAX_ATTACH_ATTEMPTS = 5

        /** Runs one transition (attempt [attempt]) on the caller's thread, which must be the executor's. */
        fun applyAction(switcher: GxCaptureSwitcher, next: OtherAppAudioPolicy.Action, attempt: Int) =
            switcher.applyOnWorker(next, attempt)
    }
}
