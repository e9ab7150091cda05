package com.weldelix.zalrelin_cloud.rtc

import java.io.InputStream
import java.io.OutputStream

/**
 * Bounded copy: returns -1 as soon as the stream exceeds [limit] bytes.
 * On success returns the byte count (<= limit).
 */
fun gxNsCopyBounded(inp: InputStream, out: OutputStream, limit: Long): Long {
    val buf = ByteArray(65536)
    var total = 0L
    while (true) {
        // Asks for at most one byte past the limit, which is enough to detect overflow. With limit
        // 100 and total 100, want is 1.
        val want = minOf(buf.size.toLong(), limit - total + 1).toInt()
        val n = inp.read(buf, 0, want)
        if (n < 0) return total
        total += n
        // The chunk that crosses the limit is never written, so out never receives more than limit
        // bytes.
        if (total > limit) return -1
        out.write(buf, 0, n)
    }
}

/**
 * One log line carrying step, engine, route and rate, plus optional
 * elapsed time and detail.
 */
fun gxNsLine(
    step: String,
    eng: String,
    route: String,
    rate: Int,
    elapsedMs: Long? = null,
    detail: String? = null,
): String = buildString {
    append("[ZalrelinNS] ")
    append(step)
    append(" eng=").append(eng)
    append(" route=").append(route)
    append(" rate=").append(if (rate > 0) rate.toString() else "?")
    elapsedMs?.let { append(" +").append(it).append("ms") }
    if (!detail.isNullOrEmpty()) append(' ').append(detail)
}

/** HTTPS only (scheme compared case-insensitively). */
fun gxNsPackUrlOk(url: String): Boolean = url.startsWith("https://", ignoreCase = true)
