package app.bridge

import app.render.BufferHolder
import app.render.GlReadbackPipeline
import java.nio.ByteBuffer

/**
 * Runs on the readback worker for one pixel-pack slot of [pipeline] that the render thread has
 * mapped (status 2): copies its I420 frame into a free [BufferHolder] of the pool, hands that to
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

    private fun copyFrame(source: ByteBuffer, holder: BufferHolder) {
        val stride = pipeline.width
        val height = pipeline.height
        val lumaSize = stride * height
        val chromaSize = stride * (height / 2) - stride / 2
        val out = holder.buffer
        out.clear()
        val input = source.duplicate()
        input.position(0)
        input.limit(minOf(input.capacity(), out.capacity(), lumaSize + stride * (height / 2)))
        out.put(input)
        holder.bufferA = plane(out, 0, lumaSize)
        holder.bufferB = plane(out, lumaSize, chromaSize)
        holder.bufferC = plane(out, lumaSize + stride / 2, chromaSize)
        holder.width = stride
        holder.height = height
        holder.stride = stride
        holder.timestampNs = pipeline.queuedHeapEpoch[slot]
    }

    private fun plane(buffer: ByteBuffer, offset: Int, size: Int): ByteBuffer {
        val view = buffer.duplicate()
        view.position(offset)
        view.limit(offset + size)
        return view.slice()
    }
}
