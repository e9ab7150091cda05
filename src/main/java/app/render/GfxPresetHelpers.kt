package app.render

import android.content.Context
import android.opengl.GLES20
import app.effects.EffectFactory
import java.io.IOException

/** The built-in looks: assets/presets/<name>.gfx. */
object GfxPresetHelpers {
    fun loadBuiltinPreset(context: Context, name: String): ApplyResult {
        // Every failure to read a preset is reported as an unknown preset.
        val bytes = try {
            context.assets.open("presets/$name.gfx").use { it.readBytes() }
        } catch (e: IOException) {
            return ApplyError("E_UNKNOWN_PRESET", "no built-in preset named \"$name\"")
        }
        return EffectFactory.fromBytes(context, bytes)
    }

    /** The names of the built-in looks, sorted. */
    fun builtinPresetNames(context: Context): List<String> =
        context.assets.list("presets").orEmpty().filter { it.endsWith(".gfx") }.map { it.removeSuffix(".gfx") }.sorted()

    /** The face oval of the face-mesh landmarks (GeometryUtils' table); the forehead bands index into it. */
    @JvmField
    val faceOvalIndices: IntArray = GeometryUtils.BASE_INDICES

    /**
     * The face oval, then the nose. No nose list is given, so it is the oval alone; ToneCurveTable reads
     * only the first 11 entries, which are the oval's.
     */
    @JvmField
    val faceOvalWithNoseIndices: IntArray = GeometryUtils.BASE_INDICES

    /** Points [positionLocation] and [texCoordLocation] at the full-screen quad buffer [quadBuffer] (x, y, u, v per corner). */
    fun setupQuadAttributes(positionLocation: Int, texCoordLocation: Int, quadBuffer: Int) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBuffer)
        GLES20.glEnableVertexAttribArray(positionLocation)
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, 0)
        GLES20.glEnableVertexAttribArray(texCoordLocation)
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, 8)
    }
}
