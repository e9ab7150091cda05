/*
 * Draws up to eight textured sticker quads with OpenGL ES. It can draw over a copy of a source
 * framebuffer into its own offscreen texture, or straight to the bound target with optional
 * mirroring and rescaling. initProgram must run first to link the shader and create the vertex
 * buffer, and uploadLayers then creates one mipmapped texture per layer. Each frame, buildQuads
 * places every layer, either by tracked face points (inverting a dirty warp) or by fixed viewport
 * fractions, and fills vertex, visibility, alpha and LOD arrays. renderFbo and updateQuads both
 * submit through drawQuads, and the geometry work reuses preallocated scratch arrays.
 */
package app.render

import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLES30.GL_RGBA8
import android.opengl.GLES30.GL_TEXTURE_MAX_LEVEL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sin

class StickerRenderer {

    // ---- GL Resources ----
    private var program = 0
    private var vertexBuffer = 0
    private var posLocation = -1
    private var texLocation = -1
    private var stickerLocation = -1
    private var lodLocation = -1
    private var alphaLocation = -1

    // ---- FBO state ----
    var framebuffer = 0
        private set
    /**
     * Colour texture attached to framebuffer and returned by renderFbo; fboWidth and fboHeight
     * record its size so ensureFbo reallocates only when the size changes.
     */
    private var texture = 0
    private var fboWidth   = 0
    private var fboHeight  = 0

    // ---- Data ----
    private var vertexData = FloatArray(MAX_LAYERS * VERTS_PER_LAYER * FLOATS_PER_VERTEX)
    /**
     * Screen-space copy of vertexData written by updateQuads, with the same layout: per layer,
     * four vertices of x, y, u, v.
     */
    private val screenVerts = FloatArray(vertexData.size)
    /**
     * Direct, native-order staging buffer sized for all eight layers; drawQuads refills it from
     * whichever array it is given before glBufferSubData.
     */
    private var vertexFloats = ByteBuffer.allocateDirect(vertexData.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()

    // ---- Textures ----
    private val textureIds = IntArray(MAX_LAYERS)

    // ---- Layer / item caches ----
    var items: List<Layer2>? = null
        private set
    /**
     * First MAX_LAYERS entries of the uploaded list. Index l here matches textureIds, visible,
     * lodLevels, alphas and the vertexData block of layer l, while items keeps the whole list.
     */
    private var layers: List<Layer2> = emptyList()
    /**
     * Per-layer draw state written by buildQuads and read by drawQuads; a layer that buildQuads
     * skipped this frame stays hidden.
     */
    private val visible = BooleanArray(MAX_LAYERS)
    private val lodLevels = FloatArray(MAX_LAYERS)
    private val alphas = FloatArray(MAX_LAYERS)
    /**
     * Eight floats per layer holding the pixel corners in order 0, 1, 3, 2, which walks around the
     * quad's edge instead of following strip order.
     */
    private val quadCoords = FloatArray(MAX_LAYERS * 8)

    // ---- Scratch buffers (zero-allocation) ----
    private val pointTmp = FloatArray(2)
    private val uvScratch = DoubleArray(2)
    private val pointScratch = DoubleArray(2)
    private val cornerA = DoubleArray(2)
    private val cornerB = DoubleArray(2)
    private val sampleC = DoubleArray(2)
    private val cornerXs = DoubleArray(4)
    private val cornerYs = DoubleArray(4)
    private val sampleA = DoubleArray(2)
    private val sampleB = DoubleArray(2)
    private val jacobian = DoubleArray(4)

    // ------------------------------------------------------------------
    // Render into the sticker FBO (with face warp)
    // ------------------------------------------------------------------

    fun renderFbo(
        srcFramebuffer: Int,
        w: Int, h: Int) : Int {

        // Reallocates the target texture when w or h changed, so the blit and draw below always
        // match its size.
        ensureFbo(w, h)

        // Blit previous FBO content as background
        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, srcFramebuffer)
        // The blit copies srcFramebuffer pixel for pixel, so stickers composite over the previous
        // content; both framebuffers must cover at least w by h.
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, framebuffer)
        GLES30.glBlitFramebuffer(
            0, 0, w, h, 0, 0, w, h,
            GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_NEAREST)

        // Draw stickers into the FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glViewport(0, 0, w, h)

        // Uses vertexData exactly as buildQuads left it, without mirroring or offsets.
        drawQuads(vertexData)
        // Callers sample the returned texture, not the framebuffer id.
        return texture
    }

    // ------------------------------------------------------------------
    // Render stickers onto the screen (no face warp)
    // ------------------------------------------------------------------

    fun updateQuads(
        w: Int, h: Int,
        mirror: Boolean,
        sx: Float, sy: Float,
        ox: Float, oy: Float) {

        // The outer loop steps one layer (16 floats) at a time and the inner loop one vertex (4
        // floats).
        for (i in 0 until layers.size * VERTS_PER_LAYER * FLOATS_PER_VERTEX step VERTS_PER_LAYER * FLOATS_PER_VERTEX) {
            // Only face layers are mirrored; screen-anchored layers keep their placement.
            val flip = mirror && layers[i / (VERTS_PER_LAYER * FLOATS_PER_VERTEX)].kind == "face"
            for (j in i until i + VERTS_PER_LAYER * FLOATS_PER_VERTEX step FLOATS_PER_VERTEX) {
                val x0 = vertexData[j]
                val u0 = vertexData[j + 2]

                // Mirroring flips x around 1 in the 0..1 range, then ox and sx rescale it; e.g. x0
                // 0.2 mirrors to 0.8, and with ox 0.1 and sx 0.5 that gives 1.4.
                screenVerts[j]   = ((if (flip) 1f - x0 else x0) - ox) / sx
                screenVerts[j+1] = (vertexData[j+1] - oy) / sy
                // u flips together with x, so the image is mirrored rather than just moved.
                screenVerts[j+2] = (if (flip) 1f - u0 else u0)
                screenVerts[j+3] = vertexData[j + 3]
            }
        }

        GLES20.glViewport(0, 0, w, h)
        // Draws into whatever framebuffer is bound. vertexData is left unchanged, so renderFbo
        // still uses unmirrored coordinates.
        drawQuads(screenVerts)
    }

    // ------------------------------------------------------------------
    // Face-warp quad mapping
    // ------------------------------------------------------------------

    private fun mapToScreen(faceTracker: FaceTracker?, pts: FloatArray, idx: Int,
                            faceWarp: FaceWarper?, w: Int, h: Int, result: DoubleArray) {
        // Turns landmark idx into a pixel position. With a tracker, its mapPoint output is used in
        // the same normalized units as the fallback, which divides by w and h and flips y to a
        // bottom-up 0..1 range. If the warp is dirty, Newton steps then find the point the warp
        // moves onto that position, and the result is converted back to top-down pixels.
        val sx: Double; val sy: Double
        if (faceTracker != null) {
            val pt = idx * 3 // stride 3 because pts has z
            faceTracker.mapPoint(pts[pt], pts[pt + 1], pointTmp)
            sx = pointTmp[0].toDouble(); sy = pointTmp[1].toDouble()
        } else {
            val pt = idx * 3
            sx = pts[pt].toDouble() / w
            sy = 1.0 - pts[pt + 1].toDouble() / h
        }

        var curX = sx; var curY = sy
        // With no warp, or a warp that is not dirty, the mapped point is used as is.
        val warping = faceWarp != null && faceWarp.dirty
        if (warping && faceWarp != null) {
            // Invert the warp with Newton steps on a numerically estimated Jacobian
            uvScratch[0] = sx; uvScratch[1] = sy
            // Finite-difference step sizes for the x and y Jacobian columns.
            val epsX = 0.00034722222222222224
            val epsY = 0.0001953125
            // At most eight Newton iterations, each with five warp evaluations: the centre plus
            // one on either side per axis.
            for (step in 0 until 8) {
                val cx = uvScratch[0]; val cy = uvScratch[1]
                faceWarp.warpPointScaled(cx, cy, pointScratch)
                faceWarp.warpPointScaled(cx + epsX, cy, sampleA)
                faceWarp.warpPointScaled(cx - epsX, cy, sampleB)
                // Central differences: jacobian[0..1] is the warp's derivative along x, and
                // jacobian[2..3] along y.
                jacobian[0] = (sampleA[0] - sampleB[0]) / (2.0 * epsX)
                jacobian[1] = (sampleA[1] - sampleB[1]) / (2.0 * epsX)

                faceWarp.warpPointScaled(cx, cy + epsY, sampleA)
                faceWarp.warpPointScaled(cx, cy - epsY, sampleB)
                jacobian[2] = (sampleA[0] - sampleB[0]) / (2.0 * epsY)
                jacobian[3] = (sampleA[1] - sampleB[1]) / (2.0 * epsY)

                // Residual between the target (the unwarped mapped point) and where the current
                // guess warps to.
                val ddx = sx - pointScratch[0]; val ddy = sy - pointScratch[1]
                val det = jacobian[0] * jacobian[3] - jacobian[2] * jacobian[1]
                val nx: Double; val ny: Double
                // Solves J * n = residual by Cramer's rule; e.g. J identity and residual (0.01, 0)
                // give a step of (0.01, 0). A near-singular J falls back to stepping by the raw
                // residual.
                if (abs(det) > 1.0e-6) {
                    nx = (jacobian[3] * ddx - jacobian[2] * ddy) / det
                    ny = (jacobian[0] * ddy - jacobian[1] * ddx) / det
                } else {
                    nx = ddx; ny = ddy
                }
                uvScratch[0] = cx + nx; uvScratch[1] = cy + ny
                // Stops early once both step components are below 1e-9; otherwise the eighth guess
                // is used.
                if (abs(nx) < 1.0e-9 && abs(ny) < 1.0e-9) break
            }
            curX = uvScratch[0]; curY = uvScratch[1]
        }
        // Converts bottom-up normalized coordinates back to top-down pixels; e.g. y 0.25 with h
        // 800 gives 600.
        result[0] = curX * w; result[1] = (1.0 - curY) * h
    }

    // ------------------------------------------------------------------
    // Build quad data
    // ------------------------------------------------------------------

    fun buildQuads(faceTracker: FaceTracker?, pts: FloatArray?,
                   faceWarp: FaceWarper?,
                   faceAlpha: Float, w: Int, h: Int) {
        // Layers are recomputed in order, and every continue leaves visible[l] false, so drawQuads
        // skips that layer this frame.
        val numLayers = layers.size
        for (l in 0 until numLayers) {
            val ly = layers[l]
            visible[l] = false
            // items[0] is the base mip level and drives aspect and LOD. A layer with no items
            // draws no quad.
            val sticker = ly.items.firstOrNull() ?: continue
            val sh = sticker.height
            val baseAlpha = ly.alpha
            val offsetY = ly.offsetY
            val offsetX = ly.offsetX
            val baseScale = ly.scale
            val landmarkIndices = ly.landmarkIndices
            // Height over width of the base image keeps the quad's proportions; a 200x100 sticker
            // gives 0.5.
            val aspect = sh.toDouble() / sticker.width
            val rot = Math.toRadians(ly.rotation.toDouble())
            val cosR = cos(rot); val sinR = sin(rot)

            val cx: Double; val cy: Double
            val quadW: Double; val quadH: Double
            val winding: Int

            // Face layers anchor to three landmarks: A and B span the quad's x axis, and C sets
            // its y axis from their midpoint.
            if (ly.kind == "face") {
                // With no points or a non-positive face alpha, face layers stay hidden.
                if (pts == null || !(faceAlpha > 0f)) continue
                mapToScreen(faceTracker, pts, landmarkIndices[0], faceWarp, w, h, cornerA)
                mapToScreen(faceTracker, pts, landmarkIndices[1], faceWarp, w, h, cornerB)
                mapToScreen(faceTracker, pts, landmarkIndices[2], faceWarp, w, h, sampleC)

                cx = (cornerA[0] + cornerB[0]) / 2.0
                cy = (cornerA[1] + cornerB[1]) / 2.0
                quadW = (cornerB[0] - cornerA[0])
                quadH = (cornerB[1] - cornerA[1])
                val landmarkDx = sampleC[0] - cx
                val landmarkDy = sampleC[1] - cy
                val landmarkCross = quadW * landmarkDy - quadH * landmarkDx
                // The sign of the cross product says which side of A->B landmark C lies on.
                // Winding 1 swaps the u values of the left and right corners in the vertex loop
                // below.
                winding = if (landmarkCross > 0) 1 else 0

                for (i in 0 until 4) {
                    val rx = QUAD_XS[i] * baseScale.toDouble()
                    val ry = QUAD_YS[i] * (aspect * baseScale)
                    val mx = rx * cosR - ry * sinR + offsetX
                    // The fixed 1.78 factor scales only the y part of the rotated, scaled offset,
                    // before offsetY is added.
                    val my = (ry * cosR + rx * sinR) * 1.78f + offsetY
                    // cornerXs takes the x pixel of corner i and cornerYs the y. mx is
                    // in units of A->B, my in units of center->C.
                    cornerXs[i] = cx + mx * quadW + my * landmarkDx
                    cornerYs[i] = cy + mx * quadH + my * landmarkDy
                }
                // Face layers fade with faceAlpha; e.g. layer alpha 0.8 and faceAlpha 0.5 draw at
                // 0.4.
                alphas[l] = baseAlpha * faceAlpha
            } else {
                // Screen layers use offsetX and offsetY as fractions of the viewport and scale as
                // a fraction of its width; e.g. scale 0.25 at w 1080 gives a 270 px wide quad.
                cx = offsetX * w.toDouble()
                cy = offsetY.toDouble() * h
                quadW = baseScale * w.toDouble()
                quadH = quadW * aspect
                for (i in 0 until 4) {
                    val rx = QUAD_XS[i] * quadW
                    // QUAD_YS is negated because pixel y grows downward here, which keeps corners
                    // 0 and 1 above the centre.
                    val ry = -QUAD_YS[i] * quadH
                    cornerXs[i] = rx * cosR + cx - ry * sinR
                    cornerYs[i]  = ry * cosR + (rx * sinR + cy)
                }
                alphas[l] = baseAlpha
                // Screen layers never swap u.
                winding = 0
            }

            // Pixel lengths of the edges from corner 0 to corner 1 (width) and from corner 0 to
            // corner 2 (height). Quads thinner than half a pixel, or with NaN sides, are skipped.
            val edgeU = hypot(cornerXs[1] - cornerXs[0], cornerYs[1] - cornerYs[0])
            val edgeV = hypot(cornerXs[2] - cornerXs[0], cornerYs[2] - cornerYs[0])
            if (!(edgeU > 0.5 && edgeV > 0.5)) continue
            val scaleU = sticker.width / edgeU; val scaleV = sticker.height / edgeV
            // The mip level is log2 of texels per pixel on the more minified edge, clamped to the
            // uploaded levels; e.g. a 512-wide sticker on a 128 px edge gives 2.
            lodLevels[l] = (ln(max(scaleU, scaleV)) / ln(2.0))
                .coerceAtLeast(0.0)
                .coerceAtMost((ly.items.size - 1).toDouble())
                .toFloat()

            val base = l * VERTS_PER_LAYER * FLOATS_PER_VERTEX
            for (i in 0 until 4) {
                val isRight = if (QUAD_XS[i] > 0) 1 else 0
                val idx = base + i * FLOATS_PER_VERTEX
                // Positions are stored as 0..1 fractions of the viewport, with y flipped to
                // bottom-up.
                vertexData[idx]     = (cornerXs[i] / w).toFloat()
                vertexData[idx + 1] = (1.0 - cornerYs[i] / h).toFloat()
                vertexData[idx + 2] = if (isRight == winding) 0f else 1f
                // v is 0 on the top corners and 1 on the bottom ones.
                vertexData[idx + 3] = QUAD_UVS[i]
            }
            val cb = l * 8
            quadCoords[cb]= cornerXs[0].toFloat(); quadCoords[cb+1] = cornerYs[0].toFloat()
            quadCoords[cb+2] = cornerXs[1].toFloat(); quadCoords[cb+3] = cornerYs[1].toFloat()
            quadCoords[cb+4] = cornerXs[3].toFloat(); quadCoords[cb+5] = cornerYs[3].toFloat()
            quadCoords[cb+6] = cornerXs[2].toFloat(); quadCoords[cb+7] = cornerYs[2].toFloat()
            // A layer that gets this far is drawn only when its alpha is positive.
            visible[l] = alphas[l] > 0f
        }
    }

    // ------------------------------------------------------------------
    // GL setup
    // ------------------------------------------------------------------

    fun initProgram(vertSrc: String, fragSrc: String) {
        // Attribute and uniform names must match the shader sources; a name that is not found
        // gives location -1.
        program = GlUtil.linkProgram(vertSrc, fragSrc)
        posLocation = glGetAttribLocation(program, "aPosition")
        texLocation = glGetAttribLocation(program, "aTexCoord")
        stickerLocation = glGetUniformLocation(program, "uSticker")
        lodLocation = glGetUniformLocation(program, "uLod")
        alphaLocation = glGetUniformLocation(program, "uAlpha")

        val vbos = IntArray(1)
        glGenBuffers(1, vbos, 0)
        vertexBuffer = vbos[0]
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer)
        // Allocates storage for all eight layers once; drawQuads later only overwrites it with
        // glBufferSubData.
        glBufferData(GL_ARRAY_BUFFER, vertexData.size * 4, null, GL_DYNAMIC_DRAW)
        glBindBuffer(GL_ARRAY_BUFFER, 0)

        // Resets all ids rather than deleting them, so the next renderFbo builds a new
        // framebuffer, and nothing draws until uploadLayers runs again.
        framebuffer = 0; texture = 0; fboWidth = 0; fboHeight = 0
        textureIds.fill(0)
        layers = emptyList(); items = null
    }

    fun uploadLayers(list: List<Layer2>, hasEngine: Boolean) {
        // Old textures are deleted only when hasEngine is true, but textureIds is cleared either
        // way.
        if (hasEngine) {
            for (i in 0 until layers.size) {
                if (textureIds[i] != 0) {
                    glDeleteTextures(1, intArrayOf(textureIds[i]), 0)
                }
            }
        }
        textureIds.fill(0)

        // Only the first eight layers get textures and quads, while items keeps the full list for
        // callers.
        layers = list.take(MAX_LAYERS)
        items = list

        // Unpack alignment is set to 1 for these uploads and restored to the default 4 afterwards.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1)
        layers.forEachIndexed { i, ly ->
            val tmp = IntArray(1)
            glGenTextures(1, tmp, 0)
            glBindTexture(GL_TEXTURE_2D, tmp[0])
            // Item lvl is uploaded as mip level lvl from a direct copy of its pixels; GL treats
            // the chain as a full mipmap only if each level halves the one before.
            ly.items.forEachIndexed { lvl, it ->
                val b = ByteBuffer.allocateDirect(it.pixels.size).order(ByteOrder.nativeOrder()).put(it.pixels)
                b.position(0)
                glTexImage2D(GL_TEXTURE_2D, lvl, GL_RGBA8, it.width, it.height, 0, GL_RGBA, GL_UNSIGNED_BYTE, b)
            }
            // Caps the chain at the uploaded levels, so the trilinear minification filter works
            // without generating further levels.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, ly.items.size - 1)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
            textureIds[i] = tmp[0]
        }
        glPixelStorei(GL_UNPACK_ALIGNMENT, 4)
    }

    // ------------------------------------------------------------------
    // Draw submission -- caller must have FBO or default viewport bound
    // ------------------------------------------------------------------

    private fun drawQuads(verts: FloatArray) {
        // Uploads verts into the shared vertex buffer, then draws each visible layer as a
        // four-vertex strip with its own texture, LOD and alpha uniforms.
        glUseProgram(program)
        val data = vertexFloats
        data.position(0); data.put(verts); data.position(0)
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer)
        glBufferSubData(GL_ARRAY_BUFFER, 0, verts.size * 4, data)

        glEnableVertexAttribArray(posLocation)
        // Interleaved 16-byte stride, with position at offset 0 and texcoord at offset 8.
        glVertexAttribPointer(posLocation, 2, GL_FLOAT, false, FLOATS_PER_VERTEX * 4, 0)
        glEnableVertexAttribArray(texLocation)
        glVertexAttribPointer(texLocation, 2, GL_FLOAT, false, FLOATS_PER_VERTEX * 4, 2 * 4)

        // Colour blends as premultiplied alpha (src + dst * (1 - srcA)), while destination alpha
        // is kept unchanged.
        glEnable(GL_BLEND); glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ZERO, GL_ONE)
        glActiveTexture(GL_TEXTURE0); glUniform1i(stickerLocation, 0)

        for (i in 0 until layers.size) {
            if (!visible[i]) continue
            glBindTexture(GL_TEXTURE_2D, textureIds[i])
            glUniform1f(lodLocation, lodLevels[i])
            glUniform1f(alphaLocation, alphas[i])
            // Layer i's vertices start at i * 4 in the buffer, matching the block that buildQuads
            // wrote.
            glDrawArrays(GL_TRIANGLE_STRIP, i * VERTS_PER_LAYER, VERTS_PER_LAYER)
        }

        glDisable(GL_BLEND)
        glDisableVertexAttribArray(posLocation)
        glDisableVertexAttribArray(texLocation)
        glBindBuffer(GL_ARRAY_BUFFER, 0)
    }

    // ------------------------------------------------------------------
    // FBO management
    // ------------------------------------------------------------------

    private fun ensureFbo(w: Int, h: Int) {
        // Keeps the existing texture when the size is unchanged and a framebuffer exists.
        if (w == fboWidth && h == fboHeight && framebuffer != 0) return
        if (framebuffer != 0) {
            glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            glDeleteTextures(1, intArrayOf(texture), 0)
        }
        val ids = IntArray(1)
        glGenTextures(1, ids, 0); texture = ids[0]
        glBindTexture(GL_TEXTURE_2D, texture)
        // The storage is allocated without initial data; the blit in renderFbo fills it.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

        glGenFramebuffers(1, ids, 0); framebuffer = ids[0]
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer)
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0)
        val status = glCheckFramebufferStatus(GL_FRAMEBUFFER)
        // An incomplete framebuffer throws before fboWidth and fboHeight are updated, so the next
        // call deletes it and tries again.
        if (status != GL_FRAMEBUFFER_COMPLETE)
            throw IllegalStateException("sticker FBO incomplete: 0x${status.toString(16)}")
        fboWidth = w; fboHeight = h
    }

    // ------------------------------------------------------------------
    // Companion
    // ------------------------------------------------------------------

    companion object {
        /**
         * Sizes every per-layer array; layers beyond this count are ignored.
         */
        private const val MAX_LAYERS = 8
        private const val VERTS_PER_LAYER = 4
        private const val FLOATS_PER_VERTEX = 4
        /**
         * Centred corner offsets in order top-left, top-right, bottom-left, bottom-right, which is
         * triangle-strip order, so indices 0..3 draw two triangles covering the quad.
         */
        private val QUAD_XS = floatArrayOf(-0.5f, 0.5f, -0.5f, 0.5f)
        private val QUAD_YS = floatArrayOf(0.5f, 0.5f, -0.5f, -0.5f)
        private val QUAD_UVS = floatArrayOf(0f, 0f, 1f, 1f)
    }
}
