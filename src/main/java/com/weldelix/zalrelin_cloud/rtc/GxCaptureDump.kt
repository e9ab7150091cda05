package com.weldelix.zalrelin_cloud.rtc

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

object GxCaptureDump {
    private const val TAG = "ZalrelinNS"
    /**
     * Caps each file at 300 seconds of audio; at 48000 Hz that is 14,400,000 samples per file.
     */
    private const val MAX_SECONDS = 300
    /**
     * One block holds up to 480 frames; a larger callback is skipped whole rather than split, so
     * pre and post stay aligned.
     */
    private const val MAX_FRAMES = 480

    /**
     * Paired pre/post capture of the SAME callback, in blocks of up to 480 frames.
     * Pairing is the guarantee that makes the dump a trustworthy A/B of exactly one
     * filter between two points: a block either has both halves or is dropped whole —
     * a file can never contain a shifted/unpaired frame range. When the pool or queue
     * is full the newest block is lost, not the pairing.
     */
    class Block(
        val pre: FloatArray = FloatArray(MAX_FRAMES),
        val post: FloatArray = FloatArray(MAX_FRAMES)
    ) {
        var n = 0
        var hasPost = false
    }

    // Hands the block filled by onPre over to onPost; one block is in flight at a time.
    @Volatile private var pending: Block? = null

    /**
     * The pool and queue each hold 400 blocks, about 192,000 frames or 4 seconds at 48000 Hz of
     * backlog before blocks are dropped.
     */
    private val pool = ArrayBlockingQueue<Block>(400)
    private val queue = ArrayBlockingQueue<Block>(400)
    @Volatile private var active = false
    @Volatile private var dropped = 0
    private var writer: Thread? = null

    fun enabled(): Boolean {
        return try {
            val cls = Class.forName("android.os.SystemProperties")
            val get = cls.getMethod("get", String::class.java)
            (get.invoke(null, "debug.zalrelin.capdump") as String) == "1"
        } catch (t: Throwable) {
            false   // fail closed: never capture without the explicit flag
        }
    }

    /** Audio thread: copy pre into a pooled block (allocation-free). */
    fun onPre(buffer: ByteBuffer, numFrames: Int) {
        if (!active) return
        if (numFrames > MAX_FRAMES) return
        val b = pool.poll()
        if (b == null) { dropped++; return } // never block the audio thread
        // The duplicate leaves the caller's position and byte order untouched, and absolute reads
        // at i * 4 start at index 0 whatever the position.
        val dup = buffer.duplicate().order(ByteOrder.nativeOrder())
        for (i in 0 until numFrames) b.pre[i] = dup.getFloat(i * 4)
        b.n = numFrames
        b.hasPost = false
        // Published last, after n and hasPost are set, so onPost only sees a filled block.
        pending = b
    }

    /** Audio thread: complete the block. [processed]=true reads [buffer] as output, else post is a copy of pre. */
    fun onPost(buffer: ByteBuffer, numFrames: Int, processed: Boolean) {
        // Taking and clearing pending together means a post with no matching pre is ignored.
        val b = pending ?: return
        pending = null
        if (processed) {
            val dup = buffer.duplicate().order(ByteOrder.nativeOrder())
            for (i in 0 until numFrames) b.post[i] = dup.getFloat(i * 4)
        } else {
            // An unprocessed callback still yields a pair whose post equals pre.
            System.arraycopy(b.pre, 0, b.post, 0, numFrames)
        }
        b.hasPost = true
        if (!queue.offer(b)) {   // queue full: drop this block and hand it back to the pool
            dropped++
            pool.offer(b)
        }
    }

    /** Starts a paired dump when the debug.zalrelin.capdump property is "1" and no dump is running. */
    @Synchronized
    fun start(ctx: Context?, rate: Int) {
        if (active || ctx == null || rate <= 0) return
        if (!enabled()) return
        val dir = File(ctx.getExternalFilesDir(null), "gxdump"); dir.mkdirs()
        // Names are unique only to the second of the day.
        val stamp = SimpleDateFormat("HHmmss", Locale.US).format(Date())
        val preFile = File(dir, "cap-$stamp-pre.wav")
        val postFile = File(dir, "cap-$stamp-post.wav")
        // Blocks are allocated on the first start only; later starts reuse the pool.
        if (pool.isEmpty()) repeat(400) { pool.offer(Block()) }
        queue.clear(); dropped = 0
        active = true
        val t = Thread({ runWriter(preFile, postFile, rate) }, "ZalrelinCapDump")
        t.start(); writer = t
    }

    private fun runWriter(preFile: File, postFile: File, sr: Int) {
        try {
            val maxSamples = sr.toLong() * MAX_SECONDS
            RandomAccessFile(preFile, "rw").use { pre ->
            RandomAccessFile(postFile, "rw").use { post ->
                pre.setLength(0); post.setLength(0)
                // The placeholder header has zero length until the first patch.
                pre.write(header(sr, 0)); post.write(header(sr, 0))
                // 2 bytes per 16-bit sample: 960 bytes for a full block.
                val bytes = ByteArray(MAX_FRAMES * 2)
                var written = 0L
                while (active && written < maxSamples) {
                    // The timeout lets the loop see active turn false within 200 ms.
                    val b = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                    pre.write(bytes, 0, pcm(b.pre, b.n, bytes))
                    post.write(bytes, 0, pcm(b.post, b.n, bytes))
                    written += b.n
                    pool.offer(b)
                    // True only when this block crossed a multiple of sr, so the header is
                    // rewritten about once a second. With sr 48000 and n 480, written goes from
                    // 47520 to 48000 and 0 < 480.
                    if (written % sr < b.n) { patch(pre, sr, written); patch(post, sr, written) }
                }
                patch(pre, sr, written); patch(post, sr, written)
            }
            }
        } catch (t: Throwable) {
            // The dump is best-effort; a write failure just ends it.
        } finally {
            // Clearing active stops the audio callbacks and lets start run again.
            active = false
        }
    }

    private fun pcm(src: FloatArray, n: Int, out: ByteArray): Int {
        var o = 0
        for (i in 0 until n) {
            // Floats are taken as already in 16-bit scale and truncated: 1234.7 becomes 1234, and
            // 40000 clamps to 32767.
            val s = (src[i].toInt()).coerceIn(-32768, 32767)
            out[o++] = (s and 0xff).toByte()
            out[o++] = ((s shr 8) and 0xff).toByte()
        }
        return o
    }

    private fun header(sr: Int, samples: Long): ByteArray {
        // Mono 16-bit, so data bytes = samples * 2; 300 s at 48000 Hz is 28,800,000, well within
        // Int.
        val data = (samples * 2).toInt()
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()); b.putInt(36 + data); b.put("WAVE".toByteArray())
        // PCM format 1, one channel; byte rate sr * 2 and block align 2 follow from mono 16-bit.
        b.put("fmt ".toByteArray()); b.putInt(16); b.putShort(1); b.putShort(1)
        b.putInt(sr); b.putInt(sr * 2); b.putShort(2); b.putShort(16)
        b.put("data".toByteArray()); b.putInt(data)
        return b.array()
    }

    private fun patch(f: RandomAccessFile, sr: Int, samples: Long) {
        // The file pointer is restored so later writes keep appending after the data.
        val pos = f.filePointer
        f.seek(0); f.write(header(sr, samples)); f.seek(pos)
    }
}
