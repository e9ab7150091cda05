/*
 * Starts and stops the video decoder and the audio player for a view. startPlay takes a lock on
 * the class object. If the surface is ready, it clears the stop and release flags, posts the
 * decode work to the decoder's render thread and starts the audio unless muted. Otherwise it
 * stores a StartTask in pendingStart and asks the view to prepare its surface. stopPlay clears the
 * surface flag. It sets stop and release flags on workers that are running, and releases idle ones
 * itself.
 */
package zalrelin.player

import com.google.android.gms.internal.auth.c0_2
import playback.PlayerCallback
import posting.PostedTask
import startup.StartTask

/**
 * Drives playback for a [VapView]: starts the video decoder and the audio player
 * once the view's surface is available, and stops both.
 */
class AnimationPlayer(val view: VapView) {

    companion object {

        /**
         * Starts decoding [fileContainer], or parks the start until the view's
         * surface is available.
         */
        @JvmStatic
        fun startPlay(player: AnimationPlayer, fileContainer: c0_2) {
            // The lock is the class object, so starts are serialized across every AnimationPlayer
            // instance, not just this one.
            synchronized(AnimationPlayer::class.java) {
                if (player.isSurfaceAvailable) {
                    player.isStartRunning = false
                    val decoder = player.videoDecoder
                    if (decoder != null) {
                        // A decoder that stopPlay flagged earlier would otherwise act on those
                        // flags again, so both are reset before it is reused.
                        decoder.stopRequested = false
                        decoder.releaseRequested = false
                        // Marking it running here makes a later stopPlay set flags rather than
                        // post a release task.
                        decoder.isRunning = true
                        decoder.renderThread.handler?.post(PostedTask(2, decoder, fileContainer))
                    }
                    if (!player.isMute) {
                        player.audioPlayer?.start(fileContainer)
                    }
                } else {
                    // Only the latest parked start is kept; a second call before the surface is
                    // ready replaces the first.
                    player.pendingStart = StartTask(1, player, fileContainer)
                    player.view.prepareSurface()
                }
            }
        }
    }

    var listener: PlayerListenerProxy? = null
    var videoDecoder: VideoDecoder? = null
    var audioPlayer: AudioPlayer? = null
    var fps = 0
    var playFlags = 0
    var playLoop = 0
    var releaseOnStop = false
    var isSurfaceAvailable = false
    var pendingStart: StartTask? = null
    var isStartRunning = false
    var isMute = false
    var videoMode = 1
    val holder = c0_2(this)
    val callback = PlayerCallback(this)

    /**
     * Stops playback. A running worker is asked to stop itself; an idle one is
     * released right away.
     */
    fun stopPlay() {
        // With the flag cleared, a startPlay that follows parks its start instead of posting to
        // the decoder.
        isSurfaceAvailable = false
        isStartRunning = false

        val decoder = this.videoDecoder
        if (decoder != null) {
            // A running decoder is only flagged. An idle one gets a DecoderTask posted to its
            // render thread.
            if (decoder.isRunning) {
                decoder.releaseRequested = true
                decoder.stopRequested = true
            } else {
                decoder.renderThread.handler?.post(DecoderTask(decoder, 0))
            }
        }

        val audio = this.audioPlayer
        if (audio != null) {
            if (audio.isRunning) {
                audio.stopRequested = true
                audio.releaseRequested = true
                return
            }
            val threads = audio.decodeThread
            // The audio decode thread is torn down only when releaseOnStop is set. Its queued
            // messages are dropped first, then the looper quits after pending work. The null
            // reference means a new thread must be created before the next start.
            if (audio.player.releaseOnStop) {
                threads.handler?.removeCallbacksAndMessages(null)
                threads.thread?.quitSafely()
                threads.thread = null
            }
        }
    }
}
