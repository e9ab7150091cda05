package com.weldelix.zalrelin_cloud.rtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock

/**
 * Detects audio played by OTHER apps – NOT our own playout (filtered via
 * [ownPlayers]). Uses the [AudioManager.AudioPlaybackCallback] on a
 * dedicated worker [HandlerThread]. Every transition is debounced (see
 * [OtherAppAudioPolicy.Debouncer]) and only state CHANGES are emitted.
 *
 * @param ownPlayers returns the players of our own playout.
 * @param emit receives the state change payload (main).
 * @param onChange receives the new debounced state (main).
 */
class GxOtherAppAudioMonitor(
    context: Context,
    private val ownPlayers: () -> List<OtherAppAudioPolicy.Player>,
    private val emit: (Map<String, Any>) -> Unit,
    private val onChange: (Boolean) -> Unit = {},
) {
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())

    // Playback callbacks and rechecks both run on this thread, so running, lastPlayers and the
    // debouncer are only touched from one thread.
    private val thread = HandlerThread("ZalrelinOtherAppAudio").apply { start() }
    private val worker = Handler(thread.looper)

    private val debouncer = OtherAppAudioPolicy.Debouncer(
        onDelayMs = ON_DELAY_MS, offDelayMs = OFF_DELAY_MS)

    // worker-thread only
    private var running = false
    private var lastPlayers = 0

    /** True while (debounced) foreign audio is playing. */
    @Volatile
    var playing = false
        private set

    //region worker

    private fun startOnWorker() {
        // A repeated start neither registers the callback again nor re-evaluates.
        if (running) return
        val cb = callback
        if (cb == null) return
        running = true
        try {
            audioManager.registerAudioPlaybackCallback(cb as AudioManager.AudioPlaybackCallback, worker)
        } catch (_: Throwable) {
        }
        // Evaluate the current playback set right away instead of waiting for the first change
        // callback.
        evaluate(null)
    }

    private fun stopOnWorker() {
        if (!running) return
        running = false
        // Drop a queued recheck so it cannot fire after stop.
        worker.removeCallbacks(recheck)
        try {
            audioManager.unregisterAudioPlaybackCallback(callback as AudioManager.AudioPlaybackCallback)
        } catch (_: Throwable) {
        }
        // Resetting clears any pending transition, so the next start begins from not playing.
        debouncer.reset()
        // Only a debounced playing state needs clearing; this posts onChange(false) but never
        // calls emit.
        if (playing) {
            playing = false
            clearBackdrop()
        }
    }

    private fun evaluate(configs: List<AudioPlaybackConfiguration>?) {
        if (!running) return
        // Null configs (start or recheck) means query the current list; a failing query counts as
        // no playback.
        val all = configs ?: try {
            audioManager.activePlaybackConfigurations
        } catch (_: Throwable) {
            emptyList()
        }
        val players = all.map { it.toPlayer() }
        // A failing ownPlayers lambda counts as no own players, so every audible stream is treated
        // as foreign.
        val own = try { ownPlayers() } catch (_: Throwable) { emptyList() }
        val foreign = OtherAppAudioPolicy.foreignPlayers(players, own)
        val now = SystemClock.uptimeMillis()
        val prev = debouncer.state
        val state = debouncer.update(foreign > 0, now)

        // Reschedule the recheck: a pending transition completes without
        // any callback, so it is only picked up via this timer.
        worker.removeCallbacks(recheck)
        // Posted one ms past the due time, where the elapsed check passes: pending since 5000 with
        // the 1000 ms on-delay posts at 6001.
        debouncer.nextCheckAt()?.let { worker.postAtTime(recheck, it + 1) }

        if (foreign != lastPlayers) {
            lastPlayers = foreign
            players.joinToString(prefix = "[", postfix = "]") {
                "u${it.usage}/c${it.contentType}/spk=${it.onSpeaker}"
            }
        }
        // prev was read before update, so only real changes of the debounced state are published.
        if (state != prev) {
            playing = state
            val payload = mapOf<String, Any>("playing" to state, "players" to foreign)
            // Hand the payload to main – exactly once per transition.
            main.post {
                onChange(state)
                emit(payload)
            }
        }
    }

    private fun clearBackdrop() {
        main.post { onChange(false) }
    }

    private val recheck = Runnable { evaluate(null) }

    // Registered with the worker handler, so this runs on the worker thread like evaluate's other
    // callers.
    private val callback: Any? = object : AudioManager.AudioPlaybackCallback() {
        override fun onPlaybackConfigChanged(
            configs: MutableList<AudioPlaybackConfiguration>?,
        ) {
            evaluate(configs)
        }
    }

    private fun AudioPlaybackConfiguration.toPlayer(): OtherAppAudioPolicy.Player {
        val attrs = audioAttributes
        // audioDeviceInfo needs API 31; below that, routing stays null, which the policy treats as
        // audible.
        val speaker = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                audioDeviceInfo?.let { isAcoustic(it.type) }
            } catch (_: Throwable) {
                null
            }
        } else null
        return OtherAppAudioPolicy.Player(attrs.usage, attrs.contentType, speaker)
    }

    private fun isAcoustic(type: Int): Boolean = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> true
        // TYPE_BUILTIN_SPEAKER_SAFE exists from API 30 on
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE ->
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        else -> false
    }

    //endregion

    //region api (any thread)

    fun start() {
        worker.post { startOnWorker() }
    }

    fun stop() {
        worker.post { stopOnWorker() }
    }

    fun dispose() {
        worker.post {
            stopOnWorker()
            // Quitting in the same task as the stop lets the unregister run before the looper
            // ends.
            thread.quitSafely()
        }
    }

    //endregion

    companion object {
        private const val TAG = "GxOtherAppAudio"

        /** Debounce: foreign audio must be present this long to count. */
        const val ON_DELAY_MS = 1_000L

        /** Debounce: must be continuously absent this long to clear. */
        const val OFF_DELAY_MS = 2_000L

    }
}
