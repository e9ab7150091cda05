package app.bridge

import app.render.BufferHolder
import app.render.GlReadbackPipeline
import java.nio.ByteBuffer

/**
 * Runs on the readback worker for one pixel-pack slot of [pipeline] that the render thread has
 * mapped (status 2): converts its RGBA frame to I420 in a free [BufferHolder] of the pool, hands that to
 * the listener, and leaves the slot in [doneState], still mapped, for the render thread to unmap.
 * The frame is laid out as Y rows of `width` bytes, then rows holding U on the left half and V on
 * the right, all at one stride.
 */
class ReadbackTask(val slot: Int, val doneState: Int, val pipeline: GlReadbackPipeline) : Runnable {
    override fun run() {
        val source = pipeline.queuedHeap[slot]
        val holders = pipeline.heap
        if (source != null && holders != null) {
            // The first holder whose ready flag is clear; with none free the frame is dropped.
            val holder = holders.indices.firstOrNull { pipeline.ready.compareAndSet(it, 0, 1) }?.let { holders[it] }
            if (holder != null) {
                val start = System.nanoTime()
                copyFrame(source, holder)
                val copyNs = System.nanoTime() - start
                val listener = pipeline.listener
                if (listener != null) {
                    listener.deliverFrame(holder)
                    // The pipeline's hook is told each delivered frame's copy time.
                    @Suppress("UNCHECKED_CAST")
                    (pipeline.pending as (Long) -> Unit).invoke(copyNs)
                } else holder.release()
            }
        }
        pipeline.status.set(slot, doneState)
    }

    /**
     * Converts the mapped RGBA rows, in the order they were read back, to I420 in BT.601 studio range
     * (Y 16–235, U and V 16–240), each U and V from the mean of its 2×2 block.
     */
    private fun copyFrame(source: ByteBuffer, holder: BufferHolder) {
        val stride = pipeline.width
        val height = pipeline.height
        val lumaSize = stride * height
        val chromaSize = stride * (height / 2) - stride / 2
        val out = holder.buffer
        for (i in 0 until lumaSize) {
            val r = source.channel(i, 0)
            val g = source.channel(i, 1)
            val b = source.channel(i, 2)
            out.put(i, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
        }
        for (y in 0 until height / 2) {
            for (x in 0 until stride / 2) {
                val top = 2 * y * stride + 2 * x
                val r = source.blockSum(top, stride, 0)
                val g = source.blockSum(top, stride, 1)
                val b = source.blockSum(top, stride, 2)
                // Sums of four pixels: shifting by 10 takes the mean and the 8-bit scale at once.
                val row = lumaSize + y * stride
                out.put(row + x, (((-38 * r - 74 * g + 112 * b + 512) shr 10) + 128).toByte())
                out.put(row + stride / 2 + x, (((112 * r - 94 * g - 18 * b + 512) shr 10) + 128).toByte())
            }
        }
        holder.planeY = plane(out, 0, lumaSize)
        holder.planeU = plane(out, lumaSize, chromaSize)
        holder.planeV = plane(out, lumaSize + stride / 2, chromaSize)
        holder.width = stride
        holder.height = height
        holder.stride = stride
        holder.timestampNs = pipeline.queuedHeapEpoch[slot]
    }

    /** Channel [c] (R, G, B) of RGBA pixel [i], 0–255. */
    private fun ByteBuffer.channel(i: Int, c: Int) = get(i * 4 + c).toInt() and 0xFF

    /** Channel [c] summed over the 2×2 block whose top-left pixel is [top]. */
    private fun ByteBuffer.blockSum(top: Int, stride: Int, c: Int) =
        channel(top, c) + channel(top + 1, c) + channel(top + stride, c) + channel(top + stride + 1, c)

    private fun plane(buffer: ByteBuffer, offset: Int, size: Int): ByteBuffer {
        val view = buffer.duplicate()
        view.position(offset)
        view.limit(offset + size)
        return view.slice()
    }
}
