/*
 * Downloads a resource over HTTPS into a disk cache keyed by the SHA-256 of its URL, and returns
 * either the bytes tagged with a LookMeta source or a CodedFailure. fetch checks the pin and
 * scheme, serves a matching pinned copy without touching the network, and otherwise follows
 * redirects by hand, sending conditional headers for unpinned entries. A 200 body is size-capped,
 * hashed, validated, then written as a body and meta file pair before the cache is trimmed. Every
 * cache file access runs under one lock, and fetchDeduplicated lets concurrent callers with the
 * same URL and pin share one fetch.
 */
package app.render

import com.zalrelin.effects.TooLargeException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

internal class DownloadCache(
    private val root: File,
    private val sizeCap: () -> Long,
    private val validator: (ByteArray) -> CodedFailure?,
) {
    /**
     * Its timestamps fill fetchedAtMs and lastUsedMs in the meta files, and lastUsedMs orders
     * eviction in trimCache.
     */
    private val clock: () -> Long = WallClock

    // Tunables, adjustable at runtime
    @Volatile var connectTimeoutMs: Int = 10_000
    @Volatile var readTimeoutMs: Int = 15_000
    @Volatile var maxRedirects: Int = 5
    @Volatile var userAgent: String = "SampleFx/1.3.0"
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes of body files, checked only by trimCache after a network
     * download is written.
     */
    @Volatile var cacheLimitBytes: Long = 50L * 1024 * 1024

    /**
     * Guards every read, write, touch, trim and listing of the cache files so that two fetches
     * never interleave on the same pair.
     */
    private val lock = Any()

    /**
     * Maps url plus newline plus normalized pin to the task currently fetching it; entries live
     * only while their task runs.
     */
    private val inFlight = ConcurrentHashMap<String, FutureTask<LookResult>>()

    /**
     * A pin must already be 64 lowercase hex characters here and is checked before the URL is
     * parsed.
     */
    fun fetch(url: String, expectedSha256: String?): LookResult {
        if (expectedSha256 != null && !sha256Pattern.matches(expectedSha256))
            return CodedFailure("E_CHECKSUM", "sha256 must be 64 hex characters")
        val first = try {
            URL(url)
        } catch (_: MalformedURLException) {
            return CodedFailure("E_BAD_URL", "not a URL: $url")
        }
        checkScheme(first)?.let { return it }

        // The cache key is the 64-character hex SHA-256 of the URL's UTF-8 bytes, so the files are
        // "<key>.gfx" and "<key>.meta" in root.
        val key = url.toByteArray(Charsets.UTF_8).sha256Hex()
        // readEntry returns only a pair whose body still hashes to its recorded contentSha256, so
        // cached is consistent or null.
        val cached = synchronized(lock) { readEntry(key) }
        val cachedSha = cached?.third?.getProperty("contentSha256")

        // A pinned request whose cached copy matches the pin is answered from disk; touchEntry
        // with no connection only bumps lastUsedMs.
        if (expectedSha256 != null && cached != null && cachedSha == expectedSha256) {
            synchronized(lock) { touchEntry(key, null) }
            return BytesLookResult(cached.second, LookMeta.CACHE_PINNED, expectedSha256)
        }

        // Only unpinned requests may fall back to the cache on network trouble; a pinned request
        // reaching here has no copy matching its pin.
        val failSoft = if (expectedSha256 == null) cached else null
        var current = first

        var redirects = 0
        while (true) {
            val conn = try {
                current.openConnection() as HttpURLConnection
            } catch (e: IOException) {
                return fallbackToCache(failSoft, cachedSha, key,
                    CodedFailure("E_NETWORK", "${e.javaClass.simpleName}: ${e.message}"))
            }
            try {
                conn.instanceFollowRedirects = false  // the redirect loop + https policy rule here
                conn.useCaches = false
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.setRequestProperty("Accept-Encoding", "identity")
                conn.setRequestProperty("User-Agent", userAgent)
                // Conditional headers go out only for unpinned requests, matching the 304 branch
                // below, which accepts a 304 only in that case.
                if (cached != null && expectedSha256 == null) {
                    cached.third.getProperty("etag")?.let { conn.setRequestProperty("If-None-Match", it) }
                    cached.third.getProperty("lastModified")?.let { conn.setRequestProperty("If-Modified-Since", it) }
                }
                val code = try {
                    conn.responseCode
                } catch (e: IOException) {
                    return fallbackToCache(failSoft, cachedSha, key,
                        CodedFailure("E_NETWORK", "${e.javaClass.simpleName}: ${e.message}"))
                }
                when {
                    code in redirectStatusCodes -> {
                        val location = conn.getHeaderField("Location")
                            ?: return CodedFailure("E_HTTP_$code", "redirect without a Location")
                        // With maxRedirects 5, five redirects are followed and the sixth redirect
                        // response ends in a fallback or E_NETWORK.
                        redirects++
                        if (redirects > maxRedirects)
                            return fallbackToCache(failSoft, cachedSha, key,
                                CodedFailure("E_NETWORK", "more than $maxRedirects redirects"))
                        current = try {
                            URL(current, location)
                        } catch (_: MalformedURLException) {
                            return CodedFailure("E_BAD_URL", "bad redirect: $location")
                        }
                        checkScheme(current)?.let { return it }
                    }
                    // A 304 for an entry with no cached copy, or for a pinned request, falls
                    // through to the non-200 failure below.
                    code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null && expectedSha256 == null -> {
                        synchronized(lock) { touchEntry(key, conn) }
                        // cachedSha is non-null here because readEntry only returns entries whose
                        // contentSha256 matched the body.
                        return BytesLookResult(cached.second, LookMeta.REVALIDATED, cachedSha!!)
                    }
                    code >= 500 -> return fallbackToCache(failSoft, cachedSha, key,
                        CodedFailure("E_HTTP_$code", "server answered $code"))
                    code != HttpURLConnection.HTTP_OK -> return CodedFailure("E_HTTP_$code", "server answered $code")
                    else -> {
                        // The cap is read from sizeCap on each download.
                        val cap = sizeCap().toInt()
                        val contentLength = conn.getHeaderField("Content-Length")?.toLongOrNull()
                        // A declared length over the cap is refused before reading; a missing or
                        // non-numeric header leaves the limit to readBody.
                        if (contentLength != null && contentLength > cap)
                            return CodedFailure("E_TOO_LARGE", "Content-Length $contentLength is over the $cap-byte cap")
                        val body = try {
                            readBody(conn, cap)
                        } catch (_: TooLargeException) {
                            return CodedFailure("E_TOO_LARGE", "body is larger than the $cap-byte cap")
                        } catch (e: IOException) {
                            return fallbackToCache(failSoft, cachedSha, key,
                                CodedFailure("E_NETWORK", "${e.javaClass.simpleName}: ${e.message}"))
                        }
                        // This hash is both compared to the pin and stored as contentSha256 for
                        // later cache hits.
                        val hash = body.sha256Hex()
                        if (expectedSha256 != null && hash != expectedSha256)
                            return CodedFailure("E_CHECKSUM", "downloaded file hashes to $hash, pinned $expectedSha256")
                        // A body rejected by the validator is returned as its failure and never
                        // cached.
                        validator(body)?.let { return it }
                        // Writing and trimming in one locked block keeps other fetches from
                        // reading a half-written pair; passing key keeps the new entry from being
                        // evicted.
                        synchronized(lock) {
                            writeEntry(key, url, body, hash, conn)
                            trimCache(key)
                        }
                        return BytesLookResult(body, LookMeta.NETWORK, hash)
                    }
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Returns the network failure when no fallback copy exists; otherwise returns the cached bytes
     * tagged CACHE_FALLBACK, with cachedSha non-null for the same reason as in the 304 branch.
     */
    private fun fallbackToCache(
        cached: Triple<String, ByteArray, Properties>?, cachedSha: String?,
        key: String, failure: CodedFailure,
    ): LookResult {
        if (cached == null) return failure
        synchronized(lock) { touchEntry(key, null) }
        return BytesLookResult(cached.second, LookMeta.CACHE_FALLBACK, cachedSha!!)
    }

    private fun readBody(conn: HttpURLConnection, maxBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16_384)
        conn.inputStream.use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // The check runs after each chunk, so the body is abandoned on the first read that
                // takes the total past maxBytes; with a 20,000-byte cap and full 16,384-byte
                // reads, the second read triggers it at 32,768 bytes.
                if (out.size() > maxBytes) throw TooLargeException()
            }
        }
        return out.toByteArray()
    }

    private fun bodyFile(key: String) = File(root, "$key.gfx")
    private fun metaFile(key: String) = File(root, "$key.meta")

    /**
     * If only one of the two files exists the result is null and nothing is deleted; a hash
     * mismatch or an IOException deletes both files.
     */
    private fun readEntry(key: String): Triple<String, ByteArray, Properties>? {
        val body = bodyFile(key)
        val meta = metaFile(key)
        if (body.isFile && meta.isFile) {
            try {
                val props = Properties().also { p -> meta.inputStream().use { p.load(it) } }
                val bytes = body.readBytes()
                if (bytes.sha256Hex() == props.getProperty("contentSha256")) return Triple(key, bytes, props)
            } catch (_: IOException) {
            }
            bodyFile(key).delete()
            metaFile(key).delete()
        }
        return null
    }

    /**
     * ETag and Last-Modified are kept for later conditional requests; the body is written before
     * the meta, and a body left beside stale meta fails readEntry's hash check and is discarded.
     */
    private fun writeEntry(key: String, url: String, bytes: ByteArray, sha256: String, conn: HttpURLConnection) {
        root.mkdirs()
        val now = clock()
        val props = Properties().apply {
            setProperty("url", url)
            conn.getHeaderField("ETag")?.let { setProperty("etag", it) }
            conn.getHeaderField("Last-Modified")?.let { setProperty("lastModified", it) }
            setProperty("fetchedAtMs", now.toString())
            setProperty("lastUsedMs", now.toString())
            setProperty("contentSha256", sha256)
            setProperty("size", bytes.size.toString())
        }
        writeAtomically(bodyFile(key), bytes)
        writeAtomically(metaFile(key)) { out -> props.store(out, null) }
    }

    /**
     * With a null connection only lastUsedMs changes; after a 304 the fetch time and validators
     * are refreshed as well.
     */
    private fun touchEntry(key: String, conn: HttpURLConnection?) {
        val meta = metaFile(key)
        // A missing or unreadable meta file makes touchEntry return without writing anything.
        val props = Properties().also { p -> try { meta.inputStream().use { p.load(it) } } catch (_: IOException) { return } }
        val now = clock()
        props.setProperty("lastUsedMs", now.toString())
        if (conn != null) {
            props.setProperty("fetchedAtMs", now.toString())
            conn.getHeaderField("ETag")?.let { props.setProperty("etag", it) }
            conn.getHeaderField("Last-Modified")?.let { props.setProperty("lastModified", it) }
        }
        writeAtomically(meta) { out -> props.store(out, null) }
    }

    private fun writeAtomically(target: File, bytes: ByteArray) =
        writeAtomically(target) { it.write(bytes) }

    /**
     * The data goes to a sibling ".tmp" file first and is then renamed over the target; those
     * names do not end in ".meta", so listEntries ignores them.
     */
    private fun writeAtomically(target: File, write: (FileOutputStream) -> Unit) {
        val tmp = File(target.parentFile, target.name + ".tmp")
        FileOutputStream(tmp).use(write)
        // If the rename cannot replace an existing file, the target is deleted and the rename
        // retried once; a second failure removes the temp file and throws IOException.
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) {
                tmp.delete()
                throw IOException("could not write $target")
            }
        }
    }

    /**
     * size is the body file length only; meta files are not counted toward the limit.
     */
    private data class CacheEntry(val key: String, val size: Long, val lastUsedMs: Long)

    private fun listEntries(): MutableList<CacheEntry> {
        val entries = mutableListOf<CacheEntry>()
        /**
         * A missing root gives null from listFiles and so an empty list.
         */
        for (meta in root.listFiles { f -> f.name.endsWith(".meta") } ?: emptyArray()) {
            val key = meta.name.removeSuffix(".meta")
            val body = bodyFile(key)
            if (!body.isFile) continue
            val lastUsed = try {
                val p = Properties()
                meta.inputStream().use { p.load(it) }
                p.getProperty("lastUsedMs")?.toLongOrNull()
            } catch (_: IOException) {
                null
            }
            // An unreadable meta or a missing lastUsedMs counts as 0, which puts that entry first
            // in line for eviction.
            entries += CacheEntry(key, body.length(), lastUsed ?: 0L)
        }
        return entries
    }

    /**
     * Evicts least recently used entries until the total fits; for example, with a limit of 100
     * and entries A(40, used 1), B(50, used 2) and new C(30, used 3), the total of 120 drops to 80
     * after A is deleted and trimming stops.
     */
    private fun trimCache(keepingKey: String) {
        val entries = listEntries()
        var total = entries.sumOf { it.size }
        val oldestFirst = compareBy<CacheEntry> { it.lastUsedMs }
        for (entry in entries.sortedWith(oldestFirst)) {
            if (total <= cacheLimitBytes) break
            if (entry.key == keepingKey) continue
            bodyFile(entry.key).delete()
            metaFile(entry.key).delete()
            total -= entry.size
        }
    }

    /** Bytes of the cached look bodies. */
    fun cacheSize(): Long = synchronized(lock) { listEntries().sumOf { it.size } }

    /** Deletes every cached look and its meta. */
    fun clearCache() {
        // A missing root makes listFiles return null, and nothing is deleted.
        synchronized(lock) { root.listFiles()?.forEach { it.delete() } }
    }

    // Call-coalescing: concurrent calls for the same url + sha256 share one
    // fetch instead of racing two HttpURLConnections into the same cache
    // files. Keyed on url+sha256 so differently-pinned requests never merge.
    fun fetchDeduplicated(url: String, expectedSha256: String?): LookResult {
        // Trimming and lowercasing lets " ABC…" and "abc…" share one fetch and pass fetch's
        // lowercase-only pin check.
        val sha = expectedSha256?.trim()?.lowercase()
        val key = "$url\n${sha.orEmpty()}"
        val task = FutureTask { fetch(url, sha) }
        // The first caller installs its task and runs it on its own thread; later callers get the
        // existing task and block in get until it finishes.
        val already = inFlight.putIfAbsent(key, task)
        if (already != null) return try {
            already.get()
        } catch (e: ExecutionException) {
            CodedFailure("E_INTERNAL", "${e.cause?.javaClass?.simpleName}: ${e.cause?.message}")
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so the waiting thread's caller still sees the
            // interrupt.
            Thread.currentThread().interrupt()
            CodedFailure("E_INTERRUPTED", "interrupted while waiting for $url")
        }
        try {
            task.run()
        } finally {
            // Removing only this exact task leaves any newer task under the same key in place;
            // once removed, the next call starts a fresh fetch rather than reusing this result.
            inFlight.remove(key, task)
        }
        return try {
            // The task has already run, so get returns at once; an exception thrown inside fetch
            // arrives here wrapped in ExecutionException.
            task.get()
        } catch (e: ExecutionException) {
            CodedFailure("E_INTERNAL", "${e.cause?.javaClass?.simpleName}: ${e.cause?.message}")
        }
    }

    companion object {
        // Status codes followed as redirects
        private val redirectStatusCodes = setOf(301, 302, 303, 307, 308)

        /**
         * Only https passes; http and every other scheme yield E_INSECURE_URL, for the first URL
         * and each redirect target alike.
         */
        private fun checkScheme(url: URL): CodedFailure? = when (url.protocol.lowercase()) {
            "https" -> null
            "http" -> CodedFailure(
                "E_INSECURE_URL",
                "http:// is refused (HTTPS only; set allowHttp for local testing): $url",
            )
            else -> CodedFailure("E_INSECURE_URL", "unsupported scheme \"${url.protocol}\": $url")
        }

        /**
         * Only lowercase hex is accepted, so fetch rejects an uppercase pin, while
         * fetchDeduplicated lowercases the pin first.
         */
        private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    }
}

/** Lowercase hex SHA-256, the form of the cache keys and of a pinned sha256. */
internal fun ByteArray.sha256Hex(): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
