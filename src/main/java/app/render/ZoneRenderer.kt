/*
 * Runs a zone effect's per-frame passes with GLES 2.0. When zone.ready changes, or in random mode,
 * it redraws a 9x1 state target from the frame and the previous state, alternating between two
 * framebuffers. It then clears a 128x128 scratch target. While the zone is ready, it draws ring
 * coverage and five channel-masked gradient bands into that target. Two blur passes follow, first
 * horizontal, then vertical. Every program, buffer, texture, framebuffer and location field must
 * be set up before render runs.
 */
package app.render

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal class ZoneRenderer {
    /**
     * Two state textures and their framebuffers. pingIndex names the one holding the latest state,
     * and the other is the next write target.
     */
    val pingTextures = IntArray(2)
    val pingFramebuffers = IntArray(2)
    var scratchFramebuffer = 0
    var blendFramebuffer = 0
    var resultFramebuffer = 0
    var pingIndex = 0
    /**
     * Records the ready state seen at the last state pass, so a change in zone.ready forces a new
     * pass.
     */
    var wasZoneActive = false

    var zoneProgram = 0
    var gradientProgram = 0
    var colorProgram = 0
    var finalProgram = 0
    var vertexBuffer = 0
    /**
     * Holds 5 bands of 22 vertices with 4 floats each (2 position, 2 uv), at 4 bytes per float:
     * 1760 bytes.
     */
    val vertexFloats: FloatBuffer = ByteBuffer.allocateDirect(22 * 5 * 4 * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()

    var zoneOffsetLoc = -1
    var zoneSamplerLoc = -1
    var prevSamplerLoc = -1
    var zoneCoordsLoc = -1
    var zoneCenterLoc = -1
    var zoneRectLoc = -1
    var zoneActiveLoc = -1
    var zoneFlagLoc = -1
    var zonePositionLoc = -1
    var zoneTexCoordLoc = -1
    var gradientPosLoc = -1
    var gradientUvLoc = -1
    var colorSamplerLoc = -1
    var colorOffsetLoc = -1
    var colorPosLoc = -1
    var colorUvLoc = -1
    var colorTintLoc = -1
    val zoneBounds = floatArrayOf(0.5f, 0.5f, 0.001f, 0.001f)
    var finalPositionLoc = -1
    var finalTexCoordLoc = -1
    var finalSamplerLoc = -1
    var finalScaleLoc = -1
    var finalDirLoc = -1

    var sourceTexture = 0
    var outputTexture = 0
    var resultTexture = 0
    var lastResultTexture = 0

    fun render(
        frameTexture: Int,
        zone: ToneCurveTable,
        ringVbo: Int,
        rings: ArrayList<RingInfo>,
        quadBuffer: Int,
        randomMode: Boolean,
    ) {
        val active = zone.ready

        val scratchWidth = 128
        val scratchHeight = 128
        val blurStep = 0.0078125

        // ping-pong the 9x1 zone state target
        if (randomMode || active != wasZoneActive) {
            val next = 1 - pingIndex
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pingFramebuffers[next])
            GLES20.glViewport(0, 0, 9, 1)
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glUseProgram(zoneProgram)
            GfxPresetHelpers.setupQuadAttributes(zonePositionLoc, zoneTexCoordLoc, quadBuffer)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture)
            GLES20.glUniform1i(zoneSamplerLoc, 0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            // The previous state comes from the other texture, so this pass never samples the
            // texture it renders into.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pingTextures[pingIndex])
            GLES20.glUniform1i(prevSamplerLoc, 1)
            if (active) {
                GLES20.glUniform2fv(zoneCoordsLoc, 9, zone.scratch18A, 0)
                GLES20.glUniform2fv(zoneOffsetLoc, 9, zone.scratch18B, 0)
                GLES20.glUniform2f(zoneCenterLoc, zone.valuesI[0], zone.valuesI[1])
                GLES20.glUniform4f(zoneRectLoc, zone.scratchL[0], zone.scratchL[1], zone.scratchL[2], zone.scratchL[3])
            }
            GLES20.glUniform1f(zoneActiveLoc, if (active) 1f else 0f)
            // This block runs only on a change or in random mode, so the flag is 1 only in random
            // mode while the zone stays ready across passes.
            GLES20.glUniform1f(zoneFlagLoc, if (active && wasZoneActive) 1f else 0f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Swapping after the draw lets the gradient pass below sample the state just written.
            pingIndex = next
            wasZoneActive = active
        }

        val gradientActive = zone.ready
        val zoneBoundsSnapshot = zone.valuesF
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, scratchFramebuffer)
        GLES20.glViewport(0, 0, scratchWidth, scratchHeight)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // The scratch target is cleared even when the zone is not ready, so no drawing from an
        // earlier frame survives.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        if (gradientActive) {
            System.arraycopy(zoneBoundsSnapshot, 0, zoneBounds, 0, 4)

            // Ring coverage goes into the red channel only.
            GLES20.glUseProgram(colorProgram)
            GLES20.glUniform4f(colorTintLoc, zone.valuesG[0], zone.valuesG[1], zone.valuesG[2], zone.valuesG[3])
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ringVbo)
            GLES20.glEnableVertexAttribArray(colorPosLoc)
            GLES20.glVertexAttribPointer(colorPosLoc, 2, GLES20.GL_FLOAT, false, 12, 0)
            GLES20.glEnableVertexAttribArray(colorUvLoc)
            GLES20.glVertexAttribPointer(colorUvLoc, 1, GLES20.GL_FLOAT, false, 12, 8)
            GLES20.glColorMask(true, false, false, false)
            // Rings coded collar are left out. Every other ring passes its index as the draw mode,
            // startIndex as the first vertex and endIndex as the vertex count.
            for (ring in rings) {
                if (ring.code.equals("collar")) continue
                GLES20.glDrawArrays(ring.index, ring.startIndex, ring.endIndex)
            }
            GLES20.glDisableVertexAttribArray(colorPosLoc)
            GLES20.glDisableVertexAttribArray(colorUvLoc)

            // Upload the band vertices, then draw each band with its channel mask.
            val curveCoordinates = zone.curve
            // The position is reset again after the put because glBufferSubData reads from the
            // buffer's current position.
            vertexFloats.position(0)
            vertexFloats.put(curveCoordinates, 0, curveCoordinates.size)
            vertexFloats.position(0)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, curveCoordinates.size * 4, vertexFloats)

            GLES20.glUseProgram(gradientProgram)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pingTextures[pingIndex])
            GLES20.glUniform1i(colorSamplerLoc, 0)
            GLES20.glUniform2f(colorOffsetLoc, zone.valuesH[0], zone.valuesH[1])
            GLES20.glEnableVertexAttribArray(gradientPosLoc)
            GLES20.glVertexAttribPointer(gradientPosLoc, 2, GLES20.GL_FLOAT, false, 16, 0)
            GLES20.glEnableVertexAttribArray(gradientUvLoc)
            GLES20.glVertexAttribPointer(gradientUvLoc, 2, GLES20.GL_FLOAT, false, 16, 8)
            // Each band is a 22-vertex strip starting at its rowOffsets entry. Its three flags
            // choose which colour channels it writes, and alpha is never written.
            for (band in 0 until 5) {
                GLES20.glColorMask(zone.flagsA[band], zone.flagsB[band], zone.flagsC[band], false)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, zone.rowOffsets[band], 11 * 2)
            }
            // Restores full channel writes so the blur passes and later drawing are not masked.
            GLES20.glColorMask(true, true, true, true)
            GLES20.glDisableVertexAttribArray(gradientPosLoc)
            GLES20.glDisableVertexAttribArray(gradientUvLoc)
        }

        // Two blur passes: horizontal, then vertical
        GLES20.glUseProgram(finalProgram)
        GfxPresetHelpers.setupQuadAttributes(finalPositionLoc, finalTexCoordLoc, quadBuffer)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(finalSamplerLoc, 0)

        // blurStep is 1/128, one texel of the 128-wide scratch target, in both directions.
        GLES20.glUniform2f(finalScaleLoc, blurStep.toFloat(), blurStep.toFloat())
        // The viewport is still 128x128 from the scratch pass. The horizontal pass writes to
        // blendFramebuffer, and the vertical pass reads outputTexture into resultFramebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blendFramebuffer)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture)
        GLES20.glUniform2f(finalDirLoc, 1f, 0f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, resultFramebuffer)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture)
        GLES20.glUniform2f(finalDirLoc, 0f, 1f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Exposes resultTexture as the latest result through lastResultTexture.
        lastResultTexture = resultTexture
    }
}
