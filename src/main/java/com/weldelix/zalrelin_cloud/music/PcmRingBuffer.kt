/*
 * A bounded circular buffer of 16-bit samples. write blocks under the shared lock until space
 * frees up, while read never waits, and both notify waiters after moving data. close wakes a
 * blocked writer and makes later writes return early, and clear drops all buffered data.
 */
package com.weldelix.zalrelin_cloud.music

/**
 * 線程安全環形 PCM 緩衝區。
 * [write] 與 [read] 互斥，提供背壓：緩衝區滿時寫入端堵塞，直到有空間或已關閉。
 */
class PcmRingBuffer(capacitySamples: Int) {
    private val buf = ShortArray(capacitySamples)
    private var readPos = 0
    private var writePos = 0
    /**
     * Number of buffered samples. It tells a full buffer from an empty one, since readPos equals
     * writePos in both cases.
     */
    private var count = 0
    private val lock = Object()

    @Volatile
    var closed = false

    val capacity get() = buf.size
    fun available(): Int = synchronized(lock) { count }

    /** 寫入全部資料（必要時堵塞等待空間；關閉後立即返回）。 */
    fun write(src: ShortArray, offset: Int, len: Int) {
        var written = 0
        while (written < len) {
            if (closed) return
            synchronized(lock) {
                // The 100 ms timeout re-checks closed even when no notify arrives.
                while (count == buf.size && !closed) lock.wait(100)
                if (closed) return
                val space = buf.size - count
                val contiguous = buf.size - writePos
                // Copies stop at the array end. For example, with capacity 8, writePos 6, enough
                // free space and 4 samples to go, one pass copies 2 and the next pass wraps to
                // index 0.
                val n = minOf(len - written, space, contiguous)
                System.arraycopy(src, offset + written, buf, writePos, n)
                writePos = (writePos + n) % buf.size
                count += n
                written += n
                lock.notifyAll()
            }
        }
    }

    /**
     * 盡力讀取至多 [len] 個取樣至 [dst]；不足或無資料則回傳實際讀到的數量（可為 0）。
     * 絕不堵塞。
     */
    fun read(dst: ShortArray, len: Int): Int {
        synchronized(lock) {
            val n = minOf(len, count)
            var done = 0
            while (done < n) {
                val contiguous = buf.size - readPos
                val chunk = minOf(n - done, contiguous)
                System.arraycopy(buf, readPos, dst, done, chunk)
                readPos = (readPos + chunk) % buf.size
                done += chunk
            }
            count -= n
            lock.notifyAll()
            return n
        }
    }

    fun clear() {
        synchronized(lock) {
            readPos = 0; writePos = 0; count = 0
            lock.notifyAll()
        }
    }

    fun close() {
        closed = true
        synchronized(lock) { lock.notifyAll() }
    }
}
