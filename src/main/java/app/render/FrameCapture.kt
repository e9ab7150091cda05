/*
 * Records the next frameCount frames as they are displayed. Each call blits the displayed
 * framebuffer down by SCALE into a small texture and reads the pixels into that frame's slot in
 * one shared direct buffer. It also appends a CSV row of timing values and the preview UV of each
 * lip landmark. The texture and framebuffer are created on the first call and deleted after the
 * last one, so calls need a current GL context. When the buffer is full, CaptureTask kind 0 writes
 * the data on a new thread, and later calls return at once.
 */
package app.render

import android.opengl.GLES20
import android.opengl.GLES30
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

/** Pull back the camera frames that were actually rendered, not just the inputs. */
class FrameCapture(
    val dir: File,
    val frameCount: Int,
    val width: Int,
    val height: Int,
) {
    /**
     * Uses integer division with a floor of 1, so 1280x720 at SCALE 4 gives 320x180 and a width
     * below 4 still gives 1.
     */
    val scaledWidth = max(1, width / SCALE)
    val scaledHeight = max(1, height / SCALE)
    var texture = 0
    var framebuffer = 0
    var frameIndex = 0
    /**
     * Holds every frame back to back at 4 bytes per RGBA pixel.
     */
    val pixelBuffer: ByteBuffer =
        ByteBuffer.allocateDirect(scaledWidth * scaledHeight * frameCount * 4)
            .order(ByteOrder.nativeOrder())
    val csvBuilder = StringBuilder(frameCount * 400)
    val uv = FloatArray(2)

    fun captureFrame(
        displayedFbo: Int,
        landmarks: FloatArray,
        toPreviewUv: FrameQueue,
        timestampMs: Long,
        tier: String,
        latestSetTsMs: Long,
        latestSetReadyAgeMs: Long,
        latEmaMs: Float,
        clampPredicted: Long,
    ) {
        // After frameCount frames the capture is finished, and further calls do nothing.
        if (frameIndex >= frameCount) return
        if (texture == 0) {
            // Lazily create the downsample target.
            texture = GlUtil.createTexture(scaledWidth, scaledHeight)
            framebuffer = GlUtil.createFramebuffer(texture)
        }
        // Downsample into a small texture we can read back.
        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, displayedFbo)
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, framebuffer)
        GLES30.glBlitFramebuffer(
            0, 0, width, height,
            0, 0, scaledWidth, scaledHeight,
            GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR,
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        (pixelBuffer as Buffer).position(frameIndex * scaledWidth * scaledHeight * 4)
        GLES20.glReadPixels(
            0,
            0,
            scaledWidth,
            scaledHeight,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            pixelBuffer,
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        val row = csvBuilder
        row.append(frameIndex).append(',').append(timestampMs).append(',').append(tier)
        row.append(',').append(latestSetTsMs).append(',').append(timestampMs - latestSetTsMs)
        row.append(',').append(latestSetReadyAgeMs).append(',').append("%.0f".format(latEmaMs))
        row.append(',').append(clampPredicted)
        for (idx in lipIndices) {
            // landmarks has a stride of 3 values per point, and the first two of each point are
            // mapped to UV.
            val baseIdx = idx * 3
            toPreviewUv.session.uvMapper.map(landmarks[baseIdx], landmarks[baseIdx + 1], uv)
            row.append(',').append("%.5f".format(uv[0])).append(',').append("%.5f".format(uv[1]))
        }
        row.append('\n')
        frameIndex++

        if (frameIndex >= frameCount) {
            if (framebuffer != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            framebuffer = 0
            texture = 0
            val captured = frameIndex
            val csv = csvBuilder.toString()
            // Write the capture off the GL thread.
            Thread(CaptureTask(this, csv, captured, pixelBuffer, 0), "demoapp-regcap").start()
        }
    }

    companion object {
        // Downsample factor for dumped frames.
        const val SCALE = 4

        @JvmField
        val lipIndices = intArrayOf(
            61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269,
            267, 0, 37, 39, 40, 185,
        )
    }
}
