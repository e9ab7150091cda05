package app.render

import android.opengl.GLES20
import android.opengl.GLES30

private const val QUERY_RING_SIZE = 4
private const val GL_TIME_ELAPSED_EXT = 0x88BF
private const val GL_GPU_DISJOINT_EXT = 0x8FBB

/**
 * Ring of GPU timer queries. Finished queries are collected first in [pollAndBegin]; a result is
 * passed to [onResult] only when the GPU reports no disjoint event.
 *
 * MUST be driven from the thread that owns the GL context.
 */
internal class OcclusionQueryRing(
    private val onResult: (Long) -> Unit
) {
    private val queries = IntArray(QUERY_RING_SIZE)
    private val pending = BooleanArray(QUERY_RING_SIZE)
    private var active = false
    private var index = 0

    private val availableBuffer = IntArray(1)
    private val valueBuffer = IntArray(1)
    private val disjointBuffer = IntArray(1)

    fun start() {
        if (active) return
        GLES30.glGenQueries(QUERY_RING_SIZE, queries, 0)
        java.util.Arrays.fill(pending, false)
        index = 0
        active = true
    }

    /** Polls retrieval first, then begins a fresh query. Returns true only when a query actually
     *  began; if the next slot is still in flight nothing is begun. */
    fun pollAndBegin(): Boolean {
        if (!active) return false
        for (i in queries.indices) {
            if (!pending[i]) continue
            GLES30.glGetQueryObjectuiv(queries[i], GLES30.GL_QUERY_RESULT_AVAILABLE, availableBuffer, 0)
            if (availableBuffer[0] == 0) continue
            pending[i] = false
            GLES20.glGetIntegerv(GL_GPU_DISJOINT_EXT, disjointBuffer, 0)
            if (disjointBuffer[0] == 0) {
                GLES30.glGetQueryObjectuiv(queries[i], GLES30.GL_QUERY_RESULT, valueBuffer, 0)
                onResult(valueBuffer[0].toLong() and 0xFFFFFFFFL)
            }
        }
        if (pending[index]) return false
        GLES30.glBeginQuery(GL_TIME_ELAPSED_EXT, queries[index])
        return true
    }

    fun end() {
        GLES30.glEndQuery(GL_TIME_ELAPSED_EXT)
        pending[index] = true
        index = (index + 1) % QUERY_RING_SIZE
    }

    fun stop() {
        if (!active) return
        GLES30.glDeleteQueries(QUERY_RING_SIZE, queries, 0)
        java.util.Arrays.fill(pending, false)
        active = false
    }
}
