/*
 * Holds one native-order direct buffer for a pool slot, plus frame size, stride, timestamp and
 * optional plane buffers. Release clears that slot's ready flag only while the pool's heap still
 * holds this exact instance.
 */
package app.render

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Direct ByteBuffer 与池归还句柄。
 * [release] 清 ready 标志，把槽位还给池。
 */
class BufferHolder(
    val pool: GlReadbackPipeline,
    val index: Int,
    capacity: Int,
) {
    val buffer: ByteBuffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder())
    var planeY: ByteBuffer? = null
    var planeU: ByteBuffer? = null
    var planeV: ByteBuffer? = null
    var width = 0
    var height = 0
    var stride = 0
    var timestampNs = 0L

    /** 把 ready 标志清成 0。 */
    fun release() {
        // 只清自己拥有的槽；槽位已换成别的持有者时不动它的标志。
        val stored = pool.heap?.getOrNull(index)
        if (stored === this) pool.ready.set(index, 0)
    }
}
