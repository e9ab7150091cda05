/*
 * Copies a source framebuffer's colour into a quarter-size scratch framebuffer each call, reads it
 * back into one large direct buffer, and appends a CSV row with timing fields and mapped landmark
 * coordinates. captureFrame must run on the thread that owns the GL context. The scratch texture
 * and framebuffer are made on the first call and deleted on the call that reaches frameLimit. That
 * call then hands the pixel buffer and CSV text to a new thread, which writes one PNG per frame
 * plus landmarks.csv; every later call returns at once.
 */
package app.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.max

// Captures quarter-size copies of a source framebuffer plus one CSV row per frame,
// then writes everything out on a background thread once the frame limit is reached.
class PixelCapture(
    private val dir: File,
    private val frameLimit: Int,
    private val sourceWidth: Int,
    private val sourceHeight: Int,
) {
    /**
     * The 20 entries are point indices into faceMeshXY and add 40 coordinate columns to each row.
     */
    private companion object {
        val landmarkIndices = intArrayOf(
            61, 146, 91, 181, 84, 17, 314, 405, 321, 375,
            291, 409, 270, 269, 267, 0, 37, 39, 40, 185,
        )
    }

    // One scratch texture/FBO at quarter resolution, reused for every captured frame.
    private val captureWidth = max(1, sourceWidth / 4)
    /**
     * max keeps each side at least 1, so a source height of 3 gives 1 rather than 0.
     */
    private val captureHeight = max(1, sourceHeight / 4)
    private var captureTextureId = 0
    private var captureFramebufferId = 0

    /**
     * Holds every frame back to back, 4 bytes per pixel; a 1920x1080 source gives 480x270, or
     * 518400 bytes per frame, times frameLimit.
     */
    private val pixelBuffer = ByteBuffer.allocateDirect(captureWidth * captureHeight * 4 * frameLimit)
        .order(ByteOrder.nativeOrder())

    private var writtenCount = 0

    // One CSV row per captured frame, including the mapped landmark positions.
    private val csv = StringBuilder(frameLimit * 400)
    /**
     * uvMapper.map writes each mapped point's x and y here; it is reused for every landmark and
     * call.
     */
    private val scratchPoint = FloatArray(2)

    // Copies the frame on the GL thread; files are written off-thread once the limit is reached.
    fun captureFrame(
        sourceFbo: Int,
        faceMeshXY: FloatArray,
        toPreviewUv: OwnerHolder,
        timestampNs: Long,
        tier: String,
        renderStartNanoTime: Long,
        effectiveLatencyNanos: Long,
        cpuReadbackMicros: Float,
        cameraFrameSequence: Long,
    ) {
        // Stops all work once the limit is met, so the deleted scratch objects are never made
        // again.
        if (writtenCount >= frameLimit) return

        if (captureTextureId == 0) {
            captureTextureId = GlUtil.createTexture(captureWidth, captureHeight)
            captureFramebufferId = GlUtil.createFramebuffer(captureTextureId)
        }

        // Downscale the source into the scratch FBO before reading it back.
        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, sourceFbo)
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, captureFramebufferId)
        GLES30.glBlitFramebuffer(
            0,
            0,
            sourceWidth,
            sourceHeight,
            0,
            0,
            captureWidth,
            captureHeight,
            GLES20.GL_COLOR_BUFFER_BIT,
            GLES20.GL_LINEAR,
        )

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, captureFramebufferId)
        // glReadPixels writes at the buffer's position, so frame n lands in slot n.
        pixelBuffer.position(writtenCount * captureWidth * captureHeight * 4)
        GLES20.glReadPixels(
            0,
            0,
            captureWidth,
            captureHeight,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            pixelBuffer,
        )

        // Restores the default framebuffer for whatever draws next.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        // One row per captured frame.
        csv.append(writtenCount).append(',')
            .append(timestampNs).append(',')
            .append(tier).append(',')
            .append(renderStartNanoTime).append(',')
            .append(timestampNs - renderStartNanoTime).append(',')
            .append(effectiveLatencyNanos).append(',')
            .append(String.format(Locale.US, "%.0f", cpuReadbackMicros)).append(',')
            .append(cameraFrameSequence)
        for (i in landmarkIndices.indices) {
            // faceMeshXY holds three floats per point and only the first two are read; index 61
            // reads elements 183 and 184.
            val idx = landmarkIndices[i] * 3
            val rawX = faceMeshXY[idx]
            val rawY = faceMeshXY[idx + 1]
            toPreviewUv.owner.uvMapper.map(rawX, rawY, scratchPoint)
            csv.append(',').append(String.format(Locale.US, "%.5f", scratchPoint[0]))
                .append(',').append(String.format(Locale.US, "%.5f", scratchPoint[1]))
        }
        csv.append('\n')

        // The increment runs before the compare, so with frameLimit 3 the third call writes the
        // files.
        if (++writtenCount >= frameLimit) {
            // Release the scratch texture and FBO before handing the data to the writer thread.
            if (captureFramebufferId != 0) {
                GLES20.glDeleteFramebuffers(1, intArrayOf(captureFramebufferId), 0)
                captureFramebufferId = 0
            }
            if (captureTextureId != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(captureTextureId), 0)
                captureTextureId = 0
            }

            // The locals hold the same direct buffer, not a copy.
            val pixels = pixelBuffer
            val width = captureWidth
            val height = captureHeight
            val frameCount = writtenCount
            val csvText = csv.toString()
            Thread(
                {
                    dir.mkdirs()
                    for (i in 0 until frameCount) {
                        val slice = IntArray(width * height)
                        // asIntBuffer starts at the current position and keeps the native byte
                        // order, so frame i is read from its own slot.
                        pixels.position(i * width * height * 4)
                        pixels.asIntBuffer().get(slice)
                        // Flip vertically and swap red/blue so the pixels fit an ARGB bitmap.
                        for (row in 0 until height / 2) {
                            val topRow = row * width
                            val bottomRow = (height - row - 1) * width
                            for (column in 0 until width) {
                                val tmp = slice[topRow + column]
                                slice[topRow + column] = slice[bottomRow + column]
                                slice[bottomRow + column] = tmp
                            }
                        }
                        for (index in slice.indices) {
                            val p = slice[index]
                            // Keeps alpha and green and swaps the two other bytes: 0xFF112233
                            // becomes 0xFF332211.
                            slice[index] = (p and -0xff0100) or
                                ((p and 0xFF) shl 16) or
                                ((p shr 16) and 0xFF)
                        }
                        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        bmp.setPixels(slice, 0, width, 0, 0, width, height)
                        File(dir, "checkpoint_$i.png").outputStream().use {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                        }
                        bmp.recycle()
                    }
                    // The CSV is written only after every PNG.
                    File(dir, "landmarks.csv").writeText(csvText)
                },
                "zalrelin-regcap",
            ).start()
        }
    }
}
