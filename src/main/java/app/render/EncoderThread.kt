package app.render

import app.output.FrameListener
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLongArray

// Hands output frames to a dedicated encoder thread through a two-slot queue that drops the oldest pending frame when full.
class EncoderThread(
    val sharedContext: EGLContext,
    val surface: Surface,
    private val width: Int,
    private val height: Int,
    private val callback: FrameListener,
    private val doneSync: AtomicLongArray,
) {
    val workerThread = HandlerThread("zalrelin-output-encoder", Process.THREAD_PRIORITY_DISPLAY)
    /**
     * Must be assigned before enqueue or stop, which both use it without a check.
     */
    lateinit var handler: Handler

    var display = EGL14.EGL_NO_DISPLAY
    var context = EGL14.EGL_NO_CONTEXT
    var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    var program = 0
    var vertexBuffer = 0
    var positionLocation = -1
    var texCoordLocation = -1
    var samplerLocation = -1
    var transformLocation = -1
    var flipLocation = -1
    var alphaLocation = -1

    /**
     * Guards the slot arrays, head and pending, which enqueue callers and the worker share.
     */
    private val ringLock = Any()

    private val slotIndices = IntArray(2)
    private val slotBuffers = IntArray(2)
    private val slotTextures = IntArray(2)
    private val slotFbos = IntArray(2)
    private val slotStamps = LongArray(2)
    private val slotSizes = LongArray(2)

    private var head = 0
    private var pending = 0

    private val drainTask = Runnable { drain() }

    // Queues a frame; when both slots are taken the oldest pending one is dropped.
    fun enqueue(slot: Int, inputBuffer: Int, inputTexture: Int, inputFbo: Int, stamp: Long, size: Long) {
        var dropped: Runnable? = null
        synchronized(ringLock) {
            // The oldest entry is overwritten here and is reported released on the worker with last argument 1.
            if (pending == 2) {
                val droppedSlot = slotIndices[head]
                val droppedBuffer = slotBuffers[head]
                val droppedFbo = slotFbos[head]
                val droppedStamp = slotStamps[head]
                val droppedTexture = slotTextures[head]
                dropped = Runnable {
                    callback.onFrameReleased(droppedSlot, droppedBuffer, droppedFbo, droppedStamp, droppedTexture, 1)
                }
                head = (head + 1) % 2
                pending--
            }
            val tail = (head + pending) % 2
            slotIndices[tail] = slot
            slotBuffers[tail] = inputBuffer
            slotTextures[tail] = inputTexture
            slotFbos[tail] = inputFbo
            slotStamps[tail] = stamp
            slotSizes[tail] = size
            pending++
        }
        dropped?.let { handler.post(it) }
        // A drain that finds nothing pending returns at once, so extra posts cost only one check.
        handler.post(drainTask)
    }

    // Waits up to three seconds for already-posted work, then stops the worker thread.
    fun stop() {
        if (!workerThread.isAlive) return
        val done = java.util.concurrent.CountDownLatch(1)
        // This runs after every earlier post, then removes queued drains. The await result is
        // ignored.
        handler.post {
            handler.removeCallbacks(drainTask)
            done.countDown()
        }
        done.await(3, TimeUnit.SECONDS)
        workerThread.quitSafely()
        workerThread.join(3000)
    }

    // Takes the newest queued frame, reports the skipped ones and releases the slot.
    private fun drain() {
        var slot: Int
        var inputBuffer: Int
        var inputTexture: Int
        var inputFbo: Int
        var stamp: Long
        var size: Long
        var skipped: Int
        // The skipped frame's own slot, buffer, fbo, stamp and texture, reported as it is released.
        var skippedSlot = 0
        var skippedBuffer = 0
        var skippedFbo = 0
        var skippedStamp = 0L
        var skippedTexture = 0
        synchronized(ringLock) {
            if (pending == 0) return
            // With head 0 and two pending, one frame is skipped and index 1 is taken. Head then
            // returns to 0 and the ring is empty.
            skipped = pending - 1
            if (skipped > 0) {
                skippedSlot = slotIndices[head]
                skippedBuffer = slotBuffers[head]
                skippedFbo = slotFbos[head]
                skippedStamp = slotStamps[head]
                skippedTexture = slotTextures[head]
            }
            head = (head + skipped) % 2
            pending = 1
            slot = slotIndices[head]
            inputBuffer = slotBuffers[head]
            inputTexture = slotTextures[head]
            inputFbo = slotFbos[head]
            stamp = slotStamps[head]
            size = slotSizes[head]
            head = (head + 1) % 2
            pending = 0
        }
        // Pending never exceeds two, so there is at most one skipped callback with last argument
        // 1. The delivered frame gets 0.
        repeat(skipped) { code ->
            callback.onFrameReleased(skippedSlot, skippedBuffer, skippedFbo, skippedStamp, skippedTexture, code + 1)
        }
        callback.onFrameReleased(slot, inputBuffer, inputFbo, stamp, inputTexture, 0)
        // This runs after the callbacks, outside the lock, and only when this context is not
        // already current.
        if (EGL14.eglGetCurrentContext() != context) {
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
        }
        // The slot's texture (inputBuffer) is drawn over the whole surface, the frame (size packs
        // its width over its height) cropped about its centre to the surface's aspect.
        val aspect = width * (size and 0xffffffffL).toFloat() / (height * (size shr 32).toFloat())
        val scaleX = minOf(1f, aspect)
        val scaleY = minOf(1f, 1f / aspect)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputBuffer)
        GLES20.glUniform1i(samplerLocation, 0)
        GLES20.glUniform2f(uvScaleLocation, scaleX, scaleY)
        GLES20.glUniform2f(uvOffsetLocation, (1f - scaleX) / 2f, (1f - scaleY) / 2f)
        GLES20.glUniform1f(flipLocation, 0f)
        GfxPresetHelpers.setupQuadAttributes(positionLocation, texCoordLocation, vertexBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        EGL14.eglSwapBuffers(display, eglSurface)
        // The slot goes back to the renderer only once it has been drawn.
        doneSync.set(inputTexture, 0L)
    }

    /** Reads a shader asset by name for the output program (app/bridge/DispatchRunnable kind 7). */
    var assetLoader: ((String) -> String)? = null
    var uvScaleLocation = -1
    var uvOffsetLocation = -1
}
