/*
 * Returns one of three results from a zero-argument invoke, chosen by type. Type 0 gives a
 * TriangleHit built with 5, and types other than 0 and 1 give a new TextureState. Type 1 sets four
 * OpenGL ES texture parameters, checks for a GL error and returns the unit value.
 */
package app.frames

import functions.Action
import android.opengl.GLES20
import gl.GlUtils
import shapes.TriangleHit
import kotlin.jvm.internal.Lambda
import common.UnitValue
import textures.TextureState

class TextureFactory : Lambda<Any>, Action {
    val type: Int

    /**
     * Objects built through this constructor always use the TextureState branch.
     */
    constructor(arity: Int) : super(arity) {
        this.type = 2
    }

    /**
     * owner is not stored; only type is kept.
     */
    constructor(owner: Any?, type: Int) : super(0) {
        this.type = type
    }

    override fun invoke(): Any {
        when (type) {
            0 -> {
                return TriangleHit(5)
            }
            1 -> {
                // These GLES20 calls need a current GL context on the calling thread and act on
                // the texture bound to the given target.
                GLES20.glTexParameterf(36197, 10241, 9728.0f)
                GLES20.glTexParameterf(36197, 10240, 9729.0f)
                GLES20.glTexParameteri(36197, 10242, 33071)
                GLES20.glTexParameteri(36197, 10243, 33071)
                GlUtils.checkError("glTexParameter")
                return UnitValue.INSTANCE
            }

            else -> {
                return TextureState()
            }
        }
    }
}
