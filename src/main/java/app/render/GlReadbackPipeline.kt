/*
 * Holds GL state for reading frames back through three pixel-pack buffer slots, each tracked by a
 * fence, a status code and a queued byte buffer with an epoch. release clears the listener, stops
 * the worker thread and then frees the buffers, framebuffer, texture and program. releaseBuffers
 * can also run alone, resetting the sizes and every slot to status 0.
 */
package app.render

import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Handler
import android.os.HandlerThread
import app.bridge.ReadbackTask
import app.effects.FrameForwarder
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicIntegerArray

/** GL pixel readback through three pixel-pack buffers. */
class GlReadbackPipeline(val pending: Function1<*, *>) {

  @Volatile var frameTime = 0L

  @Volatile var fenceTime = 0L

  @Volatile var mapTime = 0L

  @Volatile var readTime = 0L

  var programId = 0

  var textureId = 0

  var framebufferId = 0

  var width = 0

  var height = 0

  var frameIndex = 0

  var readIndex = 0

  var writeIndex = 0

  var renderIndex = 0

  var bufferSize = 0

  var listener: FrameForwarder? = null

  var worker: HandlerThread? = null

  var mainHandler: Handler? = null

  @Volatile var heap: Array<BufferHolder>? = null

  var positionHandle = -1

  var texCoordHandle = -1

  var mvpMatrixHandle = -1

  var texMatrixHandle = -1

  var samplerHandle = -1

  /** Pixel-pack buffer names. */
  val store = IntArray(3)

  val fences = LongArray(3)

  /**
   * Per-slot state read across threads; 2 and 3 mean the slot's buffer is mapped, 0 is the reset
   * state.
   */
  val status = AtomicIntegerArray(3)

  val queuedHeap = arrayOfNulls<ByteBuffer>(3)

  val queuedHeapEpoch = LongArray(3)

  /**
   * Four entries, one more than the buffer slots.
   */
  val ready = AtomicIntegerArray(4)

  /**
   * One task per slot, built with the slot index, the slot count 3 and this pipeline.
   */
  val readbackTasks: Array<Runnable> = Array(3) { i -> ReadbackTask(i, 3, this) }

  fun release() {
    listener = null
    worker?.let {
      it.quitSafely()
      // Waits at most two seconds; release goes on even if the thread has not ended.
      it.join(2000L)
    }
    worker = null
    mainHandler = null
    releaseBuffers()
    if (programId != 0) {
      GLES20.glDeleteProgram(programId)
      programId = 0
    }
  }

  /**
   * The GL calls here need the pipeline's context current on the calling thread.
   */
  fun releaseBuffers() {
    for (i in 0 until 3) {
      val fence = fences[i]
      if (fence != 0L) {
        GLES30.glDeleteSync(fence)
        fences[i] = 0L
      }
      // Buffers in states 2 and 3 are still mapped.
      val state = status.get(i)
      if (state == 2 || state == 3) {
        val buffer = store[i]
        if (buffer != 0) {
          GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffer)
          GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER)
          GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
          queuedHeap[i] = null
          status.set(i, 0)
        }
      }
      // Every slot returns to 0 without its queued buffer, mapped or not.
      status.set(i, 0)
      queuedHeap[i] = null
    }
    // Only store[0] is checked because all three names are deleted together in one call.
    if (store[0] != 0) {
      GLES20.glDeleteBuffers(3, store, 0)
      for (i in 0 until 3) {
        store[i] = 0
      }
    }
    if (framebufferId != 0) {
      GLES20.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
      framebufferId = 0
    }
    if (textureId != 0) {
      GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
      textureId = 0
    }
    width = 0
    height = 0
    bufferSize = 0
    heap = null
  }
}
