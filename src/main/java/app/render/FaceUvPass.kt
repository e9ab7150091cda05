package app.render

import android.opengl.GLES20
import com.google.android.gms.internal.auth.c0_2

/**
 * The face-UV pass: draws the face mesh into a 512x512 texture in UV space, with the look's layers
 * on it. ReleaseAction's init creates its GL objects.
 */
class FaceUvPass {
    /** The face mesh: UVs (two floats a vertex) in `b`, triangle indices in `c`. None ships with the app. */
    var mesh = c0_2(0, FloatArray(0), ShortArray(0))
    var program = 0
    var positionAttrib = -1
    var uvAttrib = -1
    var faceTexture = 0
    var spareTexture = 0
    var framebuffer = 0
    var vertexBuffer = 0
    var uvBuffer = 0
    var indexBuffer = 0
    var blankTexture = 0
    /** Mesh positions of one frame: 468 landmarks, three floats each. */
    val vertexData = FloatArray(468 * 3)
    val layerTextures = IntArray(8)
    var layerCount = 0
    var layers: List<*>? = null
    var uvReady = false
    var currentProgram = 0

    /** Takes [list] as the look's layers; with [deleteOld] the old layers' textures are deleted first. */
    fun setLayers(list: List<*>?, deleteOld: Boolean) {
        if (deleteOld) {
            for (i in 0 until layerCount) {
                if (layerTextures[i] != 0) GLES20.glDeleteTextures(1, layerTextures, i)
            }
        }
        layerTextures.fill(0)
        layers = list
        layerCount = minOf(list?.size ?: 0, layerTextures.size)
    }
}
