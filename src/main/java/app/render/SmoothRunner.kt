/*
 * Places up to eight mipmapped image layers on a frame and draws them with blending. setStickers
 * uploads each layer's mip levels as one texture. buildQuads then works out each layer's screen
 * quad, its mip level, alpha and visibility; a quad is either anchored to three projected face
 * landmarks or placed by screen fractions. Those results live in shared arrays that blitToFbo and
 * updateSourceRects pass to drawQuads. blitToFbo first copies a source framebuffer into an owned
 * texture of the same size, while updateSourceRects first remaps the positions into another frame.
 * init comes first, then setStickers, then buildQuads each frame before drawing.
 */
package app.render

import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin

class SmoothRunner {

    private var program = 0
    private var vertexBuffer = 0
    /**
     * The owned framebuffer, which blitToFbo recreates together with its texture whenever the size
     * changes.
     */
    var framebuffer = 0
        private set
    private var texture = 0
    private var fboWidth = 0
    private var fboHeight = 0
    /**
     * Holds four vertices of x, y, u, v per layer, so 16 floats each; eight layers fill exactly
     * the 128 floats of MAX_VERTEX_FLOATS.
     */
    private val vertices = FloatArray(MAX_VERTEX_FLOATS)
    private val tmpVertices = FloatArray(MAX_VERTEX_FLOATS)
    private val vertexFloats: FloatBuffer = ByteBuffer.allocateDirect(MAX_VERTEX_FLOATS * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()

    private val layerTextures = IntArray(MAX_LAYERS)
    /**
     * The full list last passed to setStickers, whereas layers keeps at most its first eight
     * entries.
     */
    var stickers: List<Layer>? = null
        private set
    private var layers = emptyList<Layer>()
    private val layerVisible = BooleanArray(MAX_LAYERS)
    private val lods = FloatArray(MAX_LAYERS)
    private val alphas = FloatArray(MAX_LAYERS)
    /**
     * Per layer, the four screen-space corners as x, y pairs, stored in perimeter order.
     */
    private val quads = FloatArray(MAX_LAYERS * 8)

    private var posLocation = -1
    private var texLocation = -1
    private var stickerLocation = -1
    private var lodLocation = -1
    private var alphaLocation = -1

    /**
     * Scratch arrays shared by projectPoint and buildQuads, so calls must not overlap.
     */
    private val tmpPoint = FloatArray(2)
    private val tmpUv = DoubleArray(2)
    private val tmpCenter = DoubleArray(2)
    private val tmpA = DoubleArray(2)
    private val tmpB = DoubleArray(2)
    private val tmpC = DoubleArray(2)
    private val tmpD = DoubleArray(4)
    private val tmpE = DoubleArray(4)
    private val tmpF = DoubleArray(2)
    private val tmpG = DoubleArray(2)
    private val tmpH = DoubleArray(4)

    /**
     * Reserves storage for all 128 vertex floats with no initial data, so that drawQuads can later
     * overwrite it. It also zeroes the framebuffer and layer state, so the next blitToFbo builds a
     * new framebuffer.
     */
    fun init(vertSrc: String, fragSrc: String) {
        program = GlUtil.createProgram(vertSrc, fragSrc)
        posLocation = GLES20.glGetAttribLocation(program, "aPosition")
        texLocation = GLES20.glGetAttribLocation(program, "aTexCoord")
        stickerLocation = GLES20.glGetUniformLocation(program, "uSticker")
        lodLocation = GLES20.glGetUniformLocation(program, "uLod")
        alphaLocation = GLES20.glGetUniformLocation(program, "uAlpha")
        val buffers = IntArray(1)
        GLES20.glGenBuffers(1, buffers, 0)
        vertexBuffer = buffers[0]
        GLES20.glBindBuffer(34962, vertexBuffer)
        GLES20.glBufferData(34962, vertices.size * 4, null, 35048)
        GLES20.glBindBuffer(34962, 0)
        framebuffer = 0
        texture = 0
        fboWidth = 0
        fboHeight = 0
        layerTextures.fill(0)
        layers = emptyList()
        stickers = null
    }

    fun setStickers(list: List<Layer>, deleteOld: Boolean) {
        // Old textures are deleted through the previous layers list, which is why this step runs
        // before layers is replaced.
        if (deleteOld) {
            val count = layers.size
            for (i in 0 until count) {
                val id = layerTextures[i]
                if (id != 0) {
                    GLES20.glDeleteTextures(1, intArrayOf(id), 0)
                }
            }
        }
        layerTextures.fill(0)
        layers = list.take(MAX_LAYERS)
        stickers = list
        // A pixel-store parameter is set to 1 for the uploads below and set back to 4 afterwards.
        GLES20.glPixelStorei(3317, 1)
        var index = 0
        for (layer in layers) {
            val textureIds = IntArray(1)
            GLES20.glGenTextures(1, textureIds, 0)
            GLES20.glBindTexture(3553, textureIds[0])
            var level = 0
            // Each entry of mipLevels becomes the next mip level, counting up from 0, and is
            // uploaded from its pixel bytes after they are copied into a direct buffer.
            for (frame in layer.mipLevels) {
                val buffer = ByteBuffer.allocateDirect(frame.pixels.size)
                    .order(ByteOrder.nativeOrder())
                    .put(frame.pixels)
                buffer.position(0)
                GLES20.glTexImage2D(
                    3553,
                    level,
                    32856,
                    frame.width,
                    frame.height,
                    0,
                    6408,
                    5121,
                    buffer
                )
                level++
            }
            // This parameter is set to mipLevels.size - 1, the index of the last uploaded level;
            // with three levels it is 2.
            GLES20.glTexParameteri(3553, 33085, layer.mipLevels.size - 1)
            GLES20.glTexParameteri(3553, 10241, 9987)
            GLES20.glTexParameteri(3553, 10240, 9729)
            GLES20.glTexParameteri(3553, 10242, 33071)
            GLES20.glTexParameteri(3553, 10243, 33071)
            layerTextures[index] = textureIds[0]
            index++
        }
        GLES20.glPixelStorei(3317, 4)
    }

    /**
     * Draws each visible layer i from vertices 4i to 4i+3 of sourceVertices, with that layer's own
     * texture, lod and alpha. Blending adds the source colour to the destination scaled by one
     * minus source alpha.
     */
    fun drawQuads(sourceVertices: FloatArray) {
        GLES20.glUseProgram(program)
        vertexFloats.position(0)
        vertexFloats.put(sourceVertices)
        vertexFloats.position(0)
        GLES20.glBindBuffer(34962, vertexBuffer)
        GLES20.glBufferSubData(34962, 0, sourceVertices.size * 4, vertexFloats)
        GLES20.glEnableVertexAttribArray(posLocation)
        GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 16, 0)
        GLES20.glEnableVertexAttribArray(texLocation)
        GLES20.glVertexAttribPointer(texLocation, 2, GLES20.GL_FLOAT, false, 16, 8)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, 0, 1)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(stickerLocation, 0)
        val count = layers.size
        for (i in 0 until count) {
            if (layerVisible[i]) {
                GLES20.glBindTexture(3553, layerTextures[i])
                GLES20.glUniform1f(lodLocation, lods[i])
                GLES20.glUniform1f(alphaLocation, alphas[i])
                GLES20.glDrawArrays(5, i * 4, 4)
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisableVertexAttribArray(posLocation)
        GLES20.glDisableVertexAttribArray(texLocation)
        GLES20.glBindBuffer(34962, 0)
    }

    fun blitToFbo(readFbo: Int, width: Int, height: Int): Int {
        // The texture and framebuffer are built only on the first call or when width or height
        // differ from the last size; a second call at the same size goes straight to the blit.
        if (width != fboWidth || height != fboHeight || framebuffer == 0) {
            val currentFramebuffer = framebuffer
            if (currentFramebuffer != 0) {
                GLES20.glDeleteFramebuffers(1, intArrayOf(currentFramebuffer), 0)
                GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            }
            val buffers = IntArray(1)
            GLES20.glGenTextures(1, buffers, 0)
            texture = buffers[0]
            GLES20.glBindTexture(3553, texture)
            GLES20.glTexImage2D(
                3553,
                0,
                32856,
                width,
                height,
                0,
                6408,
                5121,
                null
            )
            GLES20.glTexParameteri(3553, 10241, 9729)
            GLES20.glTexParameteri(3553, 10240, 9729)
            GLES20.glTexParameteri(3553, 10242, 33071)
            GLES20.glTexParameteri(3553, 10243, 33071)
            GLES20.glGenFramebuffers(1, buffers, 0)
            framebuffer = buffers[0]
            GLES20.glBindFramebuffer(36160, framebuffer)
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, texture, 0)
            val status = GLES20.glCheckFramebufferStatus(36160)
            // An incomplete framebuffer aborts with the status in hex before fboWidth and
            // fboHeight are updated, so the next call tries again.
            if (status != 36053) {
                throw IllegalStateException("sticker FBO incomplete: 0x" + status.toString(16))
            }
            fboWidth = width
            fboHeight = height
        }
        GLES20.glBindFramebuffer(36008, readFbo)
        GLES20.glBindFramebuffer(36009, framebuffer)
        // Copies the same width x height rectangle from readFbo into the owned framebuffer. The
        // layers are then drawn over that copy, and the owned texture id is returned.
        GLES30.glBlitFramebuffer(
            0,
            0,
            width,
            height,
            0,
            0,
            width,
            height,
            16384,
            9728
        )
        GLES20.glBindFramebuffer(36160, framebuffer)
        GLES20.glViewport(0, 0, width, height)
        drawQuads(vertices)
        return texture
    }

    fun updateSourceRects(
        width: Int,
        height: Int,
        mirrorFace: Boolean,
        scaleX: Float,
        scaleY: Float,
        txOffset: Float,
        tyOffset: Float,
    ) {
        // Steps through every layer one vertex (four floats) at a time, and i / 16 is the layer
        // that owns the vertex. Results go to tmpVertices, so vertices still holds the buildQuads
        // output for blitToFbo.
        for (i in 0 until layers.size * 16 step 4) {
            val mirrorSticker = mirrorFace && layers[i / 16].anchor == "face"
            val x = vertices[i]
            val y = vertices[i + 1]
            val u = vertices[i + 2]
            // When mirrorFace is set, face-anchored layers are mirrored by flipping x and u
            // together; for example, x 0.3 becomes 0.7.
            val mappedX = if (mirrorSticker) 1f - x else x
            val mappedU = if (mirrorSticker) 1f - u else u
            // With txOffset 0.1 and scaleX 0.5, x 0.6 maps to 1.0.
            tmpVertices[i] = (mappedX - txOffset) / scaleX
            tmpVertices[i + 1] = (y - tyOffset) / scaleY
            tmpVertices[i + 2] = mappedU
            tmpVertices[i + 3] = vertices[i + 3]
        }
        // No framebuffer is bound here, so drawing goes to whichever one is currently bound.
        GLES20.glViewport(0, 0, width, height)
        drawQuads(tmpVertices)
    }

    /**
     * Writes the pixel position of landmark index into result; the landmarks array holds three
     * floats per point, of which x and y are read. Without faceModel, x is divided by width and y
     * is flipped as 1 - y / height, so (360, 320) on a 720x1280 frame gives (0.5, 0.75). The last
     * two lines undo that step, so with no faceModel and no active estimator the point comes back
     * unchanged.
     */
    fun projectPoint(
        faceModel: FaceModel?,
        landmarks: FloatArray,
        index: Int,
        estimator: FaceWarper?,
        width: Int,
        height: Int,
        result: DoubleArray,
    ) {
        val normalizedX: Double
        val normalizedY: Double
        if (faceModel != null) {
            faceModel.mapPoint(
                landmarks[index * 3],
                landmarks[index * 3 + 1],
                tmpPoint
            )
            normalizedX = tmpPoint[0].toDouble()
            normalizedY = tmpPoint[1].toDouble()
        } else {
            normalizedX = landmarks[index * 3].toDouble() / width
            normalizedY = 1.0 - landmarks[index * 3 + 1].toDouble() / height
        }

        var sourceX = normalizedX
        var sourceY = normalizedY
        // When the estimator is active, this searches for the source point whose warp lands on the
        // normalized target, instead of warping the target itself.
        if (estimator != null && estimator.isActive) {
            // Inverts the warp with Newton steps on a finite-difference Jacobian.
            tmpUv[0] = sourceX
            tmpUv[1] = sourceY
            for (iteration in 0 until 8) {
                val x = tmpUv[0]
                val y = tmpUv[1]
                estimator.warp(x, y, tmpCenter)
                val step = 1.0 / 2880.0
                estimator.warp(x + step, y, tmpF)
                estimator.warp(x - step, y, tmpG)
                // tmpH holds the Jacobian by columns, found by central differences with different
                // x and y step sizes: [0] and [1] are the x and y change per unit of x, and [2]
                // and [3] the change per unit of y.
                tmpH[0] = (tmpF[0] - tmpG[0]) / (2.0 * step)
                tmpH[1] = (tmpF[1] - tmpG[1]) / (2.0 * step)
                estimator.warp(x, y + 0.0001953125, tmpF)
                estimator.warp(x, y - 0.0001953125, tmpG)
                tmpH[2] = (tmpF[0] - tmpG[0]) / (2.0 * 0.0001953125)
                tmpH[3] = (tmpF[1] - tmpG[1]) / (2.0 * 0.0001953125)
                val deltaX = normalizedX - tmpCenter[0]
                val deltaY = normalizedY - tmpCenter[1]
                // Solves Jacobian * offset = delta with the 2x2 inverse. When the Jacobian is near
                // singular, with |det| at most 1e-6, the step falls back to the raw delta.
                val det = tmpH[0] * tmpH[3] - tmpH[2] * tmpH[1]
                val offsetX: Double
                val offsetY: Double
                if (kotlin.math.abs(det) > 1.0E-6) {
                    offsetX = (tmpH[3] * deltaX - tmpH[2] * deltaY) / det
                    offsetY = (tmpH[0] * deltaY - tmpH[1] * deltaX) / det
                } else {
                    offsetX = deltaX
                    offsetY = deltaY
                }
                tmpUv[0] += offsetX
                tmpUv[1] += offsetY
                // The loop stops once both offsets are below 1e-9; otherwise it runs at most eight
                // steps and keeps the last estimate.
                if (kotlin.math.abs(offsetX) < 1.0E-9 && kotlin.math.abs(offsetY) < 1.0E-9) break
            }
            sourceX = tmpUv[0]
            sourceY = tmpUv[1]
        }
        result[0] = sourceX * width
        result[1] = (1.0 - sourceY) * height
    }

    // Fills one quad (4 vertices of x, y, u, v) per layer and its screen-space corners.
    fun buildQuads(
        faceModel: FaceModel?,
        landmarks: FloatArray?,
        estimator: FaceWarper?,
        faceScale: Float,
        width: Int,
        height: Int,
    ) {
        val count = layers.size
        for (index in 0 until count) {
            val layer = layers[index]
            // Every layer starts hidden, so a skipped or degenerate layer is not drawn and keeps
            // its old vertices.
            layerVisible[index] = false
            val mips = layer.mipLevels
            val height0 = mips[0].height
            val opacity = layer.opacity
            val centerY = layer.centerY
            val centerX = layer.centerX
            val baseSize = layer.scale
            val points = layer.landmarkIndices
            // ratio is height over width of mip level 0, so mipLevels must not be empty.
            val ratio = height0.toDouble() / mips[0].width
            val angle = Math.toRadians(layer.rotation.toDouble())
            val cosAngle = cos(angle)
            val sinAngle = sin(angle)
            val isFace = layer.anchor == "face"
            val quadX = tmpD
            val quadY = tmpE
            var collarFlag = 0
            if (isFace) {
                // Face layers need landmarks and a faceScale above zero; a NaN faceScale also
                // fails this test.
                if (landmarks == null || !(faceScale > 0f)) continue
                projectPoint(faceModel, landmarks, points[0], estimator, width, height, tmpA)
                projectPoint(faceModel, landmarks, points[1], estimator, width, height, tmpB)
                projectPoint(faceModel, landmarks, points[2], estimator, width, height, tmpC)
                // The first two landmarks give an origin at their midpoint and an axis from the
                // first to the second, and pivot runs from that midpoint to the third landmark.
                val midX = (tmpA[0] + tmpB[0]) / 2.0
                val midY = (tmpA[1] + tmpB[1]) / 2.0
                val axisX = tmpB[0] - tmpA[0]
                val axisY = tmpB[1] - tmpA[1]
                val pivotX = tmpC[0] - midX
                val pivotY = tmpC[1] - midY
                val scaleUp = baseSize.toDouble()
                val adjust = ratio * scaleUp
                // collarFlag is 1 when the cross product of axis and pivot is positive, which
                // depends on the side of the axis the third point lies on; below, it swaps the u
                // coordinate.
                collarFlag = if (axisX * pivotY - axisY * pivotX > 0.0) 1 else 0
                for (corner in 0 until 4) {
                    // Corners are measured in units of axis and pivot, so at angle 0 a scaleUp of
                    // 1 makes the quad one axis length wide. The rotated y offset is multiplied by
                    // 1.78 before pivot scales it.
                    val cx = CORNERS_X[corner] * scaleUp
                    val cy = CORNERS_Y[corner] * adjust
                    val ox = cosAngle * cx - sinAngle * cy + centerX
                    val oy = 1.78f * (cy * cosAngle + cx * sinAngle) + centerY
                    quadX[corner] = midX + axisX * ox + pivotX * oy
                    quadY[corner] = midY + axisY * ox + pivotY * oy
                }
                // Face layers fade with faceScale; for example, opacity 0.8 at faceScale 0.5 gives
                // alpha 0.4.
                alphas[index] = opacity * faceScale
            } else {
                // For screen layers, scale is a fraction of width, the centre is a fraction of
                // each dimension and scaleX is the quad height in pixels. For example, scale 0.5
                // on a 200x100 image at width 720 gives a 360 by 180 quad, and at angle 0, centred
                // on 720x1280, corner 0 lands at (180, 550).
                val scaledWidth = baseSize * width.toDouble()
                val scaleX = scaledWidth * ratio
                val cx = centerX * width.toDouble()
                val cy = centerY * height.toDouble()
                for (corner in 0 until 4) {
                    val dx = CORNERS_X[corner] * scaledWidth
                    val dy = -CORNERS_Y[corner] * scaleX
                    quadX[corner] = dx * cosAngle + cx - dy * sinAngle
                    quadY[corner] = dy * cosAngle + (dx * sinAngle + cy)
                }
                alphas[index] = opacity
            }
            // edgeA runs from corner 0 to 1 and edgeB from corner 0 to 2; a layer is kept only if
            // both exceed half a pixel.
            val edgeA = Math.hypot(quadX[1] - quadX[0], quadY[1] - quadY[0])
            val edgeB = Math.hypot(quadX[2] - quadX[0], quadY[2] - quadY[0])
            if (edgeA > 0.5 && edgeB > 0.5) {
                // lod is log2 of the larger texel-per-pixel ratio, clamped between 0 and the last
                // mip level. When a 512-wide level 0 on a 128-pixel edge gives the larger ratio,
                // lod is 2, provided there are at least three levels.
                lods[index] = minOf(
                    maxOf(0.0, ln(maxOf(mips[0].width / edgeA, mips[0].height / edgeB)) / ln(2.0)),
                    (mips.size - 1).toDouble()
                ).toFloat()
                val offset = index * 16
                for (corner in 0 until 4) {
                    val side = if (CORNERS_X[corner] > 0f) 1 else 0
                    // Positions become fractions of the frame with y flipped. u is 1 on the
                    // right-hand corners unless collarFlag swaps the sides, and v is 0 on the top
                    // corners.
                    vertices[offset + corner * 4] = (quadX[corner] / width).toFloat()
                    vertices[offset + corner * 4 + 1] = (1.0 - quadY[corner] / height).toFloat()
                    vertices[offset + corner * 4 + 2] = if (side != collarFlag) 1f else 0f
                    vertices[offset + corner * 4 + 3] = UV_COORDS[corner]
                }
                // Corners are stored in the order 0, 1, 3, 2, so the four points run around the
                // quad.
                val quadOffset = index * 8
                quads[quadOffset] = quadX[0].toFloat()
                quads[quadOffset + 1] = quadY[0].toFloat()
                quads[quadOffset + 2] = quadX[1].toFloat()
                quads[quadOffset + 3] = quadY[1].toFloat()
                quads[quadOffset + 4] = quadX[3].toFloat()
                quads[quadOffset + 5] = quadY[3].toFloat()
                quads[quadOffset + 6] = quadX[2].toFloat()
                quads[quadOffset + 7] = quadY[2].toFloat()
                // Only layers that passed the edge test and have an alpha above zero get drawn.
                layerVisible[index] = alphas[index] > 0f
            }
        }
    }

    companion object {
        private const val MAX_LAYERS = 8
        private const val MAX_VERTEX_FLOATS = 128
        /**
         * In local layer units, the corners run top-left, top-right, bottom-left, bottom-right,
         * with y pointing up.
         */
        private val CORNERS_X = floatArrayOf(-0.5f, 0.5f, -0.5f, 0.5f)
        private val CORNERS_Y = floatArrayOf(0.5f, 0.5f, -0.5f, -0.5f)
        private val UV_COORDS = floatArrayOf(0f, 0f, 1f, 1f)
    }
}
