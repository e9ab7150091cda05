/*
 * Keeps an audio output busy by streaming silence through its own AudioTrack while active, unless
 * WebRTC is already playing. setActive starts a background thread or interrupts it, and both the
 * shared volatile running flag and the interrupt end the write loop. While its track exists, the
 * thread lists the descriptor it got from OtherAppAudioPolicy in started. ownPlayers returns a
 * copy of that list.
 */
package com.weldelix.zalrelin_cloud.rtc

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max

/**
 * Spielt waehrend aktiv Stille (8 kHz, mono, 16 Bit) ueber einen eigenen AudioTrack ab; die
 * Attribute liefert [OtherAppAudioPolicy.keepAlivePlayer]. Die laufenden Spieler meldet [ownPlayers].
 */
internal class GxKeepAlivePlayer(
    private val usage: () -> Int,
    private val webRtcPlaying: () -> Boolean,
) {
    @Volatile
    private var running = false
    private var thread: Thread? = null
    private val started = CopyOnWriteArrayList<OtherAppAudioPolicy.Player>()

    fun ownPlayers(): List<OtherAppAudioPolicy.Player> = started.toList()

    @Synchronized
    fun setActive(active: Boolean) {
        // A call with the current value does nothing. If run returned early because WebRTC was
        // playing, running stays true, so setActive(true) starts no new thread until
        // setActive(false) has been called.
        if (active == running) return
        running = active
        if (active) {
            val t = Thread(::run, "ZalrelinKeepAlive")
            t.start()
            thread = t
        } else {
            thread?.interrupt()
            thread = null
        }
    }

    private fun run() {
        // Spielt WebRTC bereits ab, wird kein eigener Track gestartet.
        if (webRtcPlaying()) return
        var track: AudioTrack? = null
        var player: OtherAppAudioPolicy.Player? = null
        try {
            val desc = OtherAppAudioPolicy.keepAlivePlayer(usage())
            player = desc
            started.add(desc)
            // 16-bit mono at 8 kHz is 16000 bytes per second, so the buffer is at least 3200
            // bytes, which is 200 ms.
            val bytesPerSec = 8000 * 1 * 2
            val buffer = max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), bytesPerSec / 5)
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(desc.usage)
                        .setContentType(desc.contentType)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(8000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(buffer)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // 320 zeroed bytes are 160 samples, or 20 ms of silence. In stream mode each write
            // blocks until the track accepts the data, which paces the loop. A negative result is
            // an error code and ends the loop.
            val silence = ByteArray(bytesPerSec / 50)
            track.play()
            while (running && !Thread.currentThread().isInterrupted) {
                if (track.write(silence, 0, silence.size) < 0) break
            }
        } catch (t: Throwable) {
            // Fehler beenden nur die Wiedergabe; aufgeraeumt wird in finally.
        } finally {
            try {
                track?.pause()
                track?.flush()
                track?.stop()
            } catch (t: Throwable) {
                // best-effort
            }
            // release sits outside the inner try, so it still runs when pause, flush or stop
            // throw. The descriptor is removed only if it was added.
            track?.release()
            player?.let { started.remove(it) }
        }
    }

    companion object {
        private const val TAG = "GxKeepAlive"

        private const val SAMPLE_RATE = 8000
    }
}
