// Stand-in for the video-animation renderer's decoders, which no registry here serves. There is no
// codec and no GL: the video decoder walks the configured frames at the frame interval and reports
// start, each frame, completion and destruction through the player's listener; the audio player
// plays nothing.
package zalrelin.player

import android.os.Handler
import android.os.HandlerThread
import animutil.FrameTimer
import com.google.android.gms.internal.auth.c0_2
import vap.AnimationConfig

class HandlerHolder(var thread: HandlerThread?, var handler: Handler?)

abstract class Decoder(val player: AnimationPlayer) {
    val renderThread = HandlerHolder(null, null)
    val decodeThread = HandlerHolder(null, null)
    var playLoop = 0
    @Volatile var isRunning = false
    @Volatile var stopRequested = false
    @Volatile var releaseRequested = false

    fun onFailed(code: Int, message: String?) {
        player.listener?.onFailed(code, message)
    }

    /** Releases on the render thread; the listener learns that the animation is gone. */
    fun release() {
        val handler = renderThread.handler
        if (handler != null) handler.post(DecoderTask(this, 0)) else destroy()
    }

    fun destroy() {
        isRunning = false
        player.isStartRunning = false
        player.listener?.onDestroy()
    }

    companion object {
        @JvmStatic
        fun createThread(holder: HandlerHolder, name: String): Boolean {
            return try {
                if (holder.thread == null || holder.thread?.isAlive == false) {
                    val thread = HandlerThread(name)
                    thread.start()
                    holder.thread = thread
                    holder.handler = Handler(thread.looper)
                }
                true
            } catch (e: OutOfMemoryError) {
                false
            }
        }
    }
}

class VideoDecoder(player: AnimationPlayer) : Decoder(player) {
    val frameTimer = ObjectFactory.FRAME_TIMER.invoke() as FrameTimer

    /** Plays the frames of [fileContainer]'s config, playLoop + 1 times, until a stop request. */
    fun startDecode(fileContainer: c0_2) {
        val listener = player.listener
        val config = player.holder.b as AnimationConfig
        player.isStartRunning = false
        listener?.onStart()
        var round = 0
        while (!stopRequested && round <= playLoop) {
            for (frame in 0 until config.frames) {
                if (stopRequested) break
                listener?.onRender(frame, config)
                Thread.sleep(frameTimer.intervalUs / 1000L)
            }
            round++
        }
        isRunning = false
        if (!stopRequested) listener?.onComplete()
        release()
    }
}

class AudioPlayer(val player: AnimationPlayer) {
    val decodeThread = HandlerHolder(null, null)
    var playLoop = 0
    var isRunning = false
    var stopRequested = false
    var releaseRequested = false

    fun start(fileContainer: c0_2) {
        stopRequested = false
    }
}

class DecoderTask(val decoder: Decoder, val kind: Int) : Runnable {
    override fun run() {
        decoder.destroy()
    }
}
