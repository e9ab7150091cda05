package zalrelin.webrtc

import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import app.bridge.MediaTask
import app.effects.FrameSource
import capture.CapturerTask
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.CapturerObserver
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter
import render.ReleaseTask

/**
 * Hands the textures queued in the pending arrays to a WebRTC [CapturerObserver]
 * as RGB texture frames. GL work runs on its own handler thread.
 */
class CameraFrameCapturer(
    val observer: CapturerObserver,
    val eglContext: EGLContext,
    val sendTextureFrames: Boolean,
) : FrameSource {

    var yuvConverter: YuvConverter? = null

    /**
     * The number of valid entries at the front of the pending arrays. It is at most 2, the array
     * size.
     */
    var pendingCount = 0

    @Volatile var framesSent = 0

    @Volatile var fenceTimeouts = 0

    var logCount = 0

    val thread = HandlerThread("zalrelin-yuv").apply { start() }
    val handler = Handler(thread.looper)

    var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY

    var threadEglContext: EGLContext = EGL14.EGL_NO_CONTEXT

    var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    init {
        // GL setup runs on the handler thread; wait for it at most three seconds.
        val latch = CountDownLatch(1)
        handler.post(MediaTask(28, this, latch))
        // Construction continues once the wait ends, whether or not setup has finished.
        latch.await(3, TimeUnit.SECONDS)
    }

    val transformMatrix = Matrix()

    val releaseCallback = ReleaseTask(9)

    // Frames waiting to be delivered, oldest first.
    val textureIds = IntArray(2)
    val textureWidths = IntArray(2)
    val textureHeights = IntArray(2)
    val timestampsNs = LongArray(2)
    val fences = LongArray(2)

    override val tag: String = "webrtc"

    @Volatile var running = true

    val tracked = IdentityHashMap<Any, Any>()

    override var frameCount: Int
        get() = framesSent
        set(value) { framesSent = value }

    override val mirror: Boolean get() = sendTextureFrames

    override val stats: Map<String, Any?> get() = mapOf(
        "fenceTimeouts" to fenceTimeouts
    )

    override fun stop() {
        // Cleared first so that deliverFrame stops emitting frames.
        running = false
        pendingCount = 0
        // A failing observer must not prevent the GL teardown task and the thread quit below.
        runCatching { observer.onCapturerStopped() }
        handler.post(CapturerTask(this, 20))
        // quitSafely still runs the teardown task posted just before it.
        thread.quitSafely()
    }

    /**
     * Delivers the oldest pending texture to WebRTC (while running) and drops it
     * from the queue.
     */
    override fun deliverFrame() {
        // Expects at least one pending entry. When stopped, the entry is still dropped but not
        // delivered.
        if (running) {
            // The texture is wrapped as an RGB buffer. Conversions run on this capturer's handler
            // thread with yuvConverter, and releaseCallback runs when the last reference goes.
            val buffer: VideoFrame.Buffer = TextureBufferImpl(
                textureWidths[0], textureHeights[0],
                VideoFrame.TextureBuffer.Type.RGB,
                textureIds[0], transformMatrix, handler, yuvConverter,
                releaseCallback,
            )
            val timestampNs = toCaptureTime(timestampsNs[0])
            val videoFrame = VideoFrame(buffer, 0, timestampNs)
            observer.onFrameCaptured(videoFrame)
            // Drops this method's own reference. The observer holds its own if it keeps the frame.
            videoFrame.release()
            framesSent++
        }
        // With two slots, this moves entry 1 into entry 0.
        for (i in 1 until pendingCount) {
            textureIds[i - 1] = textureIds[i]
            textureWidths[i - 1] = textureWidths[i]
            textureHeights[i - 1] = textureHeights[i]
            timestampsNs[i - 1] = timestampsNs[i]
            fences[i - 1] = fences[i]
        }
        pendingCount--
    }

    /** Converts an elapsedRealtime-based timestamp to the System.nanoTime() clock. */
    fun toCaptureTime(timestampNs: Long): Long {
        // Example: elapsedRealtimeNanos 5_000_000_000 and nanoTime 3_000_000_000 give an offset of
        // 2_000_000_000, so 4_900_000_000 becomes 2_900_000_000. The offset is sampled now, not at
        // capture time.
        val ts = timestampNs - (SystemClock.elapsedRealtimeNanos() - System.nanoTime())
        var count = logCount
        // Only the first three calls are counted.
        if (count < 3) {
            count++
            logCount = count
        }
        return ts
    }
}
