/*
 * Renders a region mask in three stages on each call. A one-row, nine-texel state texture is
 * redrawn by ping-ponging between two framebuffers, but only when forced or when the zone's
 * readiness has changed. When the zone is ready, line primitives and five colour-masked band
 * strips are drawn into a cleared 128x128 target, and the bands sample the latest state texture.
 * Two directional passes of the final program then write horizontally into outputFbo and
 * vertically into finalFbo. Programs, textures, framebuffers and locations sit in public fields
 * and must be filled in before renderBlur runs, since their defaults are 0 and -1.
 */
package app.render

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class ForeheadRegion {
    var blurProgram = 0
    var compositeProgram = 0
    var lineProgram = 0
    var finalProgram = 0

    /**
     * Two state textures and their framebuffers: pingIndex names the one holding the latest state,
     * and each update writes the other one, so a pass never samples the texture it renders into.
     */
    val pingTextures = IntArray(2)
    val pingFramebuffers = IntArray(2)
    var pingIndex = 0
    /**
     * Holds zone.isReady as of the last state update; each frame it is compared with the current
     * value to decide whether the state texture must be redrawn.
     */
    var lastFlag = false
    var currentTexture = 0
    var scratchFbo = 0
    var sourceTexture = 0
    var outputFbo = 0

    var flagState = 0
    var finalFbo = 0

    var vertexBuffer = 0
    /**
     * Staging buffer for zone.table with room for 440 floats, which is five bands of 22 vertices
     * with four floats each; a larger table makes put throw.
     */
    val vertexFloats: FloatBuffer = ByteBuffer.allocateDirect(440 * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()

    var prevFlag = 0
    val paddingRect = floatArrayOf(0.5f, 0.5f, 0.001f, 0.001f)

    /**
     * These locations default to -1 and renderBlur only reads them, so they must be looked up
     * before it runs.
     */
    var jitterLocation = -1
    var texLocation = -1
    var blurLocation = -1
    var offsetsLocation = -1
    var stickerLocation = -1
    var rectLocation = -1
    var flagLocation = -1
    var lastFlagLocation = -1
    var projLocationA = -1
    var projLocationB = -1
    var posLocation = -1
    var uvLocation = -1
    var sourceLocation = -1
    var offsetLocation = -1
    var posAttrib = -1
    var uvAttrib = -1
    var colorLocation = -1
    var projLocationC = -1
    var projLocationD = -1
    var sampleLocation = -1
    var texelLocation = -1
    var dirLocation = -1

    fun renderBlur(
        targetTexture: Int,
        zone: BandTable,
        directVertexBuffer: Int,
        primitives: ArrayList<MeshPrimitive>,
        effectType: Int,
        forceRender: Boolean,
    ) {
        val coords = zone.table
        val useHull = zone.isReady

        // Updates the 9x1 state texture by ping-ponging between the two framebuffers.
        if (forceRender || useHull != lastFlag) {
            val nextIndex = 1 - pingIndex
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pingFramebuffers[nextIndex])
            GLES20.glViewport(0, 0, 9, 1)
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glUseProgram(blurProgram)
            GlUtil.setTransformUniforms(projLocationA, projLocationB, effectType)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetTexture)
            GLES20.glUniform1i(texLocation, 0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pingTextures[pingIndex])
            GLES20.glUniform1i(blurLocation, 1)

            if (useHull) {
                // The weights are uploaded only while the zone is ready, and otherwise the program
                // keeps whatever values it last received; weightsA and weightsB each supply nine
                // vec2 values, so 18 floats.
                GLES20.glUniform2fv(offsetsLocation, 9, zone.weightsA, 0)
                GLES20.glUniform2fv(jitterLocation, 9, zone.weightsB, 0)
                GLES20.glUniform2f(
                    stickerLocation,
                    zone.rangesB[0],
                    zone.rangesB[1]
                )
                val rect = zone.weightsC
                GLES20.glUniform4f(rectLocation, rect[0], rect[1], rect[2], rect[3])
            }

            GLES20.glUniform1f(flagLocation, if (useHull) 1f else 0f)
            // This is 1 only when the zone was already ready at the previous update. When
            // readiness turns from false to true, flag is 1 and lastFlag is 0; a forced redraw
            // with both true gives 1 and 1.
            GLES20.glUniform1f(lastFlagLocation, if (useHull && lastFlag) 1f else 0f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

            // The flip happens after drawing, so pingTextures[pingIndex] is the freshly written
            // state that the band pass samples below.
            pingIndex = nextIndex
            lastFlag = useHull
        }

        // The 128x128 target is cleared to opaque black on every call, even when nothing is drawn
        // into it.
        val hasHull = zone.isReady
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, scratchFbo)
        GLES20.glViewport(0, 0, 128, 128)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        if (hasHull) {
            // Copies the first four gainsA values into paddingRect, so gainsA needs at least four
            // floats.
            System.arraycopy(zone.gainsA, 0, paddingRect, 0, 4)
            GLES20.glUseProgram(lineProgram)
            val color = zone.gainsB
            GLES20.glUniform4f(colorLocation, color[0], color[1], color[2], color[3])
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, directVertexBuffer)
            GLES20.glEnableVertexAttribArray(posAttrib)
            // Each primitive vertex is 12 bytes: two position floats, then one more float at byte
            // 8.
            GLES20.glVertexAttribPointer(posAttrib, 2, GLES20.GL_FLOAT, false, 12, 0)
            GLES20.glEnableVertexAttribArray(uvAttrib)
            GLES20.glVertexAttribPointer(uvAttrib, 1, GLES20.GL_FLOAT, false, 12, 8)
            // The primitives write only the red channel.
            GLES20.glColorMask(true, false, false, false)
            val count = primitives.size
            for (i in 0 until count) {
                val primitive = primitives[i]
                // Primitives coded "collar" are skipped. For the rest, index is passed as the draw
                // mode, startIndex as the first vertex and endIndex as the vertex count.
                if (!primitive.code.equals("collar")) {
                    GLES20.glDrawArrays(primitive.index, primitive.startIndex, primitive.endIndex)
                }
            }
            GLES20.glDisableVertexAttribArray(posAttrib)
            GLES20.glDisableVertexAttribArray(uvAttrib)
            vertexFloats.position(0)
            vertexFloats.put(coords, 0, coords.size)
            vertexFloats.position(0)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
            // vertexBuffer must already hold at least coords.size * 4 bytes, because
            // glBufferSubData only overwrites existing storage.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, coords.size * 4, vertexFloats)
            GLES20.glUseProgram(compositeProgram)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pingTextures[pingIndex])
            GLES20.glUniform1i(sourceLocation, 0)
            val areaRange = zone.rangesA
            GLES20.glUniform2f(
                offsetLocation,
                areaRange[0],
                areaRange[1]
            )
            GLES20.glEnableVertexAttribArray(posLocation)
            GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 16, 0)
            GLES20.glEnableVertexAttribArray(uvLocation)
            GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, 16, 8)
            // Each of the five bands is a 22-vertex strip starting at bandStarts[i], and it writes
            // only the colour channels that its three flags enable, never alpha. For example, a
            // band flagged false, true, false writes only to green.
            for (i in 0 until 5) {
                GLES20.glColorMask(
                    zone.bandFlagsA[i],
                    zone.bandFlagsB[i],
                    zone.bandFlagsC[i],
                    false
                )
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, zone.bandStarts[i], 22)
            }
            // Restores all four channels; without this, the directional passes and any later
            // drawing would keep the last band's mask.
            GLES20.glColorMask(true, true, true, true)
            GLES20.glDisableVertexAttribArray(posLocation)
            GLES20.glDisableVertexAttribArray(uvLocation)
        }

        // Two directional passes over the 128x128 mask.
        GLES20.glUseProgram(finalProgram)
        // No viewport is set here, so both passes keep the 128x128 viewport from the mask stage.
        GlUtil.setTransformUniforms(projLocationC, projLocationD, effectType)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(sampleLocation, 0)
        // 0.0078125 is 1/128, which is one texel step of a 128-wide target.
        GLES20.glUniform2f(texelLocation, 0.0078125f, 0.0078125f)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFbo)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentTexture)
        // In the horizontal pass currentTexture is drawn into outputFbo; the vertical pass then
        // reads sourceTexture into finalFbo, both through sampler unit 0.
        GLES20.glUniform2f(dirLocation, 1f, 0f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, finalFbo)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture)
        GLES20.glUniform2f(dirLocation, 0f, 1f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // flagState is copied to prevFlag at the end of every call, and this method changes
        // neither of them otherwise.
        prevFlag = flagState
    }

}
