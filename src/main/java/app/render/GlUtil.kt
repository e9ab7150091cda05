package app.render

import android.content.Context
import app.effects.EffectFactory
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import com.google.android.gms.internal.auth.c0_2
import com.zalrelin.effects.GfxException
import com.zalrelin.effects.ZalrelinGuard
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * GL helpers of the engine's passes. Shader sources and engine data are read from the sealed
 * bundle through [ZalrelinGuard]; when the bundle cannot be opened, its failure propagates.
 */
object GlUtil {
    /** Parses a look file against [schema]; throws GfxException(code, message) when [bytes] is not a valid look. */
    @Throws(GfxException::class)
    fun parseGfxArchive(bytes: ByteArray, schema: ParamSpecs): Look = EffectFactory.parse(bytes, schema)

    /** Text of the bundle entry [name]. */
    @JvmStatic
    fun readAssetText(context: Context, name: String): String = ZalrelinGuard.shader(context, name)

    /** Compiles [vertexSource] and [fragmentSource] and links them; throws with the GL log on failure. */
    @JvmStatic
    fun linkProgram(vertexSource: String, fragmentSource: String): Int {
        val vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragment = try {
            compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        } catch (e: Throwable) {
            GLES20.glDeleteShader(vertex)
            throw e
        }
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        // The shaders are no longer needed once linked into the program.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw IllegalStateException("program link failed: $log")
        }
        return program
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw IllegalStateException("shader compile failed: $log")
        }
        return shader
    }

    /** A [width] x [height] RGBA8 texture with no data, linear filtering and clamped edges. */
    @JvmStatic
    fun createRgbaTexture(width: Int, height: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        setClampLinear()
        return ids[0]
    }

    private fun setClampLinear() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /** A framebuffer with [texture] as its colour attachment; the default framebuffer is bound after. */
    @JvmStatic
    fun createFramebuffer(texture: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return ids[0]
    }

    /** A buffer object on [target] filled with [data] (from position 0) under [usage]. */
    @JvmStatic
    fun createBuffer(target: Int, data: Buffer, usage: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        GLES20.glBindBuffer(target, ids[0])
        val bytesPerElement = when (data) {
            is ByteBuffer -> 1
            is ShortBuffer -> 2
            else -> 4
        }
        GLES20.glBufferData(target, data.capacity() * bytesPerElement, data, usage)
        GLES20.glBindBuffer(target, 0)
        return ids[0]
    }

    /** [values] in a direct native-order buffer, positioned at 0. */
    @JvmStatic
    fun toFloatBuffer(values: FloatArray): FloatBuffer {
        val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(values).position(0)
        return buffer
    }

    /** A static vertex buffer of the full-screen quad as a triangle strip: x, y, u, v per corner. */
    @JvmStatic
    fun createFullscreenQuadBuffer(): Int = createBuffer(
        GLES20.GL_ARRAY_BUFFER,
        toFloatBuffer(floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)),
        GLES20.GL_STATIC_DRAW,
    )

    /** A texture of the image entry [name] of the bundle. */
    @JvmStatic
    fun loadTextureFromAsset(context: Context, name: String): Int {
        val bytes = ZalrelinGuard.bytes(context, name)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("not an image: $name")
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        setClampLinear()
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        bitmap.recycle()
        return ids[0]
    }

    /** The two numbers of `#define [name] vec2(x, y)` in [source]; throws when it is not there. */
    @JvmStatic
    fun readGlslDefineVec2(source: String, name: String): FloatArray {
        val match = Regex("#define\\s+" + Regex.escape(name) + "\\s+vec2\\s*\\(\\s*([^,\\s]+)\\s*,\\s*([^)\\s]+)\\s*\\)")
            .find(source) ?: throw IllegalStateException("no vec2 define $name")
        return floatArrayOf(match.groupValues[1].toFloat(), match.groupValues[2].toFloat())
    }

    /**
     * Index of the first triangle of [mesh] (uvs in `b`, triangle indices in `c`) whose UV
     * triangle holds ([u], [v]), or -1.
     */
    @JvmStatic
    fun locateTriangle(mesh: c0_2, u: Float, v: Float): Int {
        val uvs = mesh.b as FloatArray
        val indices = mesh.c as ShortArray
        for (t in 0 until indices.size / 3) {
            val a = indices[t * 3].toInt() * 2
            val b = indices[t * 3 + 1].toInt() * 2
            val c = indices[t * 3 + 2].toInt() * 2
            val d1 = edge(u, v, uvs[a], uvs[a + 1], uvs[b], uvs[b + 1])
            val d2 = edge(u, v, uvs[b], uvs[b + 1], uvs[c], uvs[c + 1])
            val d3 = edge(u, v, uvs[c], uvs[c + 1], uvs[a], uvs[a + 1])
            val hasNegative = d1 < 0f || d2 < 0f || d3 < 0f
            val hasPositive = d1 > 0f || d2 > 0f || d3 > 0f
            if (!(hasNegative && hasPositive)) return t
        }
        return -1
    }

    private fun edge(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float =
        (px - bx) * (ay - by) - (ax - bx) * (py - by)
}
