/*
 * Downloads files over HTTPS and keeps them in an on-disk cache keyed by a digest of the URL. A
 * cached copy is served when a pin matches, when the server answers 304, or when the network or
 * server fails. fetch follows redirects by hand and checks the scheme on each hop. It sends the
 * stored ETag and Last-Modified as conditional headers, enforces the body size cap, checks any pin
 * and runs the validator before store and evict commit the body. Every read or write of cache
 * files happens inside synchronized(lock), while network I/O runs outside it, and fetchOnce puts
 * request coalescing in front of fetch.
 */
package app.render

import com.zalrelin.effects.BodyTooLargeException
import com.google.android.gms.internal.auth.c0_2
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/** LRU disk cache for downloaded files. One `.gfx` and a tiny `.meta`
 * properties file per entry, in a directory; oldest by last use is evicted
 * after each store. */
internal class ResourceCache(
    private val directory: File,
    private val maxBodyBytes: () -> Int,
    private val validator: (ByteArray) -> Region.Error?,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Compared against the summed body sizes in evict; the default is 50 MiB (50 × 1024 × 1024).
     */
    @Volatile var maxCacheBytes: Long = 52_428_800L
    /**
     * Both timeouts are applied to each connection, including every redirect hop, in milliseconds;
     * volatile, so a change from another thread is seen by the next connection.
     */
    @Volatile var connectTimeoutMs: Int = 10_000
    @Volatile var readTimeoutMs: Int = 15_000
    /**
     * Redirects allowed per fetch; with 5, the sixth redirect response pushes redirects to 6 and
     * the fetch fails or falls back to the cache.
     */
    @Volatile var maxRedirects: Int = 5
    @Volatile var userAgent: String = "ExampleFx/1.3.3"

    /**
     * Guards every cache file read and write; network I/O is done outside it.
     */
    private val lock = Any()
    // In-flight fetches keyed by url\nsha256 so concurrent fetches of the
    // same resource share one download.
    private val inFlight = ConcurrentHashMap<String, FutureTask<Region<ByteArray>>>()

    /**
     * Returns Success with the bytes, a FetchSource and the digest, or an Error whose code names
     * the failure; the pin format and URL are checked before any cache or network access.
     */
    fun fetch(url: String, sha256: String?): Region<ByteArray> {
        // Only lowercase hex passes, so an uppercase pin is rejected here; fetchOnce trims and
        // lowercases the pin before calling.
        if (sha256 != null && !SHA256_PATTERN.matches(sha256)) {
            return Region.Error("E_CHECKSUM", "sha256 must be 64 hex characters")
        }
        var current = try {
            URL(url)
        } catch (ex: MalformedURLException) {
            return Region.Error("E_BAD_URL", "not a URL: $url")
        }
        checkScheme(current)?.let { return it }

        // The cache key depends on the URL alone, so pinned and unpinned fetches of one URL share
        // a single entry.
        val key = url.toByteArray(Charsets.UTF_8).sha256()
        val lockedEntry = synchronized(lock) { readEntry(key) }
        val lockedSha = (lockedEntry?.c as Properties?)?.getProperty("contentSha256")
        // A pinned fetch whose verified entry already has the pinned digest is served without any
        // network access, after its last-use time is bumped.
        if (sha256 != null && lockedEntry != null && lockedSha == sha256) {
            synchronized(lock) { touch(key, null) }
            return Region.Success(lockedEntry.b as ByteArray, FetchSource.CACHE_PINNED, sha256)
        }
        // Only unpinned fetches use the cached entry for conditional headers and fallback; a
        // pinned fetch with a differing entry downloads unconditionally.
        val known = if (sha256 == null) lockedEntry else null

        var redirects = 0
        while (true) {
            val connection = try {
                current.openConnection() as HttpURLConnection
            } catch (ex: IOException) {
                return cacheFallback(known, key, lockedSha,
                    Region.Error("E_NETWORK", "${ex.javaClass.simpleName}: ${ex.message}"))
            } catch (ex: LinkageError) {
                return cacheFallback(known, key, lockedSha,
                    Region.Error("E_NETWORK", "${ex.javaClass.simpleName}: ${ex.message}"))
            }
            try {
                // Redirects are followed by hand below, so each hop's scheme is checked and the
                // hop count is limited.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                // Asks for an unencoded body, so Content-Length describes the same bytes that
                // readBody counts and hashes.
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.setRequestProperty("User-Agent", userAgent)
                // Conditional headers are sent only when an unpinned cache entry exists, so that a
                // 304 can refresh it.
                if (known != null) {
                    (known.c as Properties).getProperty("etag")?.let {
                        connection.setRequestProperty("If-None-Match", it)
                    }
                    (known.c as Properties).getProperty("lastModified")?.let {
                        connection.setRequestProperty("If-Modified-Since", it)
                    }
                }
                val statusCode = try {
                    connection.responseCode
                } catch (ex: IOException) {
                    return cacheFallback(known, key, lockedSha,
                        Region.Error("E_NETWORK", "${ex.javaClass.simpleName}: ${ex.message}"))
                }

                if (statusCode in REDIRECT_CODES) {
                    // A redirect without a Location is an error, with no cache fallback.
                    val location = connection.getHeaderField("Location")
                        ?: return Region.Error("E_HTTP_$statusCode", "redirect without a Location")
                    redirects++
                    if (redirects > maxRedirects) {
                        return cacheFallback(known, key, lockedSha,
                            Region.Error("E_NETWORK", "more than $maxRedirects redirects"))
                    }
                    val next = try {
                        // A relative Location is resolved against the current hop's URL.
                        URL(current, location)
                    } catch (ex: MalformedURLException) {
                        return Region.Error("E_BAD_URL", "bad redirect: $location")
                    }
                    current = next
                    checkScheme(current)?.let { return it }
                    // continue runs the finally block, so each hop's connection is disconnected
                    // before the next one opens.
                    continue
                }

                // A 304 without a cached entry falls through to the non-200 error below. lockedSha
                // is non-null here because readEntry only returns an entry whose bytes hash to its
                // recorded contentSha256.
                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED && known != null) {
                    synchronized(lock) { touch(key, connection) }
                    return Region.Success(known.b as ByteArray, FetchSource.REVALIDATED, lockedSha!!)
                }
                // Only 5xx answers and network failures fall back to the cache; other non-200
                // codes, such as 4xx or 206, are returned as errors.
                if (statusCode >= 500) {
                    return cacheFallback(known, key, lockedSha,
                        Region.Error("E_HTTP_$statusCode", "server answered $statusCode"))
                }
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return Region.Error("E_HTTP_$statusCode", "server answered $statusCode")
                }

                // The cap is read once per download, so a change applies to the next fetch.
                val cap = maxBodyBytes()
                // A missing or non-numeric Content-Length skips this precheck, and readBody still
                // enforces the cap. With a cap of 1000, a declared length of 1001 fails before any
                // body is read.
                connection.getHeaderField("Content-Length")?.toLongOrNull()?.let { length ->
                    if (length > cap) {
                        return Region.Error("E_TOO_LARGE",
                            "Content-Length $length is over the $cap-byte cap")
                    }
                }
                val body = try {
                    readBody(connection, cap)
                } catch (ex: BodyTooLargeException) {
                    return Region.Error("E_TOO_LARGE", "body is larger than the $cap-byte cap")
                } catch (ex: IOException) {
                    return cacheFallback(known, key, lockedSha,
                        Region.Error("E_NETWORK", "${ex.javaClass.simpleName}: ${ex.message}"))
                }
                val downloadedSha = body.sha256()
                // A pin mismatch or a validator rejection returns an error without storing
                // anything and without falling back.
                if (sha256 != null && downloadedSha != sha256) {
                    return Region.Error("E_CHECKSUM",
                        "downloaded file hashes to $downloadedSha, pinned $sha256")
                }
                val invalid = validator(body)
                if (invalid != null) return invalid

                // Store and evict share one lock hold, so readEntry, which also runs under lock,
                // never runs between them. An IOException from either escapes fetch, and through
                // fetchOnce it becomes E_INTERNAL.
                synchronized(lock) {
                    store(key, url, body, downloadedSha, connection)
                    evict(keepKey = key)
                }
                return Region.Success(body, FetchSource.NETWORK, downloadedSha)
            } finally {
                connection.disconnect()
            }
        }
    }

    // ---- request coalescing ----

    /** [fetch] with the in-flight coalescing in front of it. */
    fun fetchOnce(url: String, sha256: String?): Region<ByteArray> {
        // Trimming and lowercasing let differently cased pins share one in-flight key and pass
        // SHA256_PATTERN.
        val normalizedSha = sha256?.trim()?.lowercase()
        val key = "$url\n${normalizedSha ?: ""}"
        val task = FutureTask { fetch(url, normalizedSha) }
        // Only the caller whose task was inserted runs it, on its own thread; later callers block
        // in get() on that same task.
        val owner = inFlight.putIfAbsent(key, task) ?: task
        if (owner === task) {
            try {
                task.run()
            } finally {
                // The two-argument remove drops only this task, never a newer one; a caller
                // arriving after removal starts a fresh fetch.
                inFlight.remove(key, task)
            }
        }
        return try {
            owner.get()
        } catch (ex: ExecutionException) {
            // An exception thrown inside fetch, such as an IOException while writing cache files,
            // reaches every waiting caller as this error.
            Region.Error("E_INTERNAL", "${ex.cause?.javaClass?.simpleName}: ${ex.cause?.message}")
        } catch (ex: InterruptedException) {
            // Restores the interrupt status, which is cleared when InterruptedException is thrown.
            Thread.currentThread().interrupt()
            Region.Error("E_INTERRUPTED", "interrupted while waiting for $url")
        }
    }

    // ---- internals ----

    private fun dataFile(key: String): File = File(directory, "$key.gfx")
    private fun metaFile(key: String): File = File(directory, "$key.meta")

    /** The entry only when both files exist and the body still hashes to the
     * recorded digest; an unreadable or mismatching entry is deleted and
     * treated as no entry. */
    private fun readEntry(key: String): c0_2? {
        val body = dataFile(key)
        val meta = metaFile(key)
        // Callers hold lock. A body without a meta, or a meta without a body, counts as absent but
        // is not deleted here.
        if (!body.isFile || !meta.isFile) return null
        val properties = Properties()
        val bytes = try {
            meta.inputStream().use { properties.load(it) }
            body.readBytes()
        } catch (ex: IOException) {
            dataFile(key).delete()
            metaFile(key).delete()
            return null
        }
        return if (bytes.sha256() == properties.getProperty("contentSha256")) {
            c0_2(key, bytes, properties)
        } else {
            dataFile(key).delete()
            metaFile(key).delete()
            null
        }
    }

    /** Bump last-use time; refresh fetch time and validators after a 304. */
    private fun touch(key: String, refreshedFrom: HttpURLConnection?) {
        val meta = metaFile(key)
        val properties = Properties()
        try {
            meta.inputStream().use { properties.load(it) }
        } catch (ex: IOException) {
            return // no readable meta
        }
        val now = clock()
        properties.setProperty("lastUsedMs", now.toString())
        // Validators are overwritten only when the 304 carries them; otherwise the stored values
        // are kept.
        refreshedFrom?.let { connection ->
            properties.setProperty("fetchedAtMs", now.toString())
            connection.getHeaderField("ETag")?.let { properties.setProperty("etag", it) }
            connection.getHeaderField("Last-Modified")?.let { properties.setProperty("lastModified", it) }
        }
        // Written to a temp file and then renamed over the meta. If the rename fails, the old meta
        // is deleted and the rename is retried once, and a second failure deletes the temp file
        // and throws IOException to the caller.
        val tmp = File(meta.parentFile, "${meta.name}.tmp")
        tmp.outputStream().use { properties.store(it, null) }
        if (!tmp.renameTo(meta)) {
            meta.delete()
            if (!tmp.renameTo(meta)) { tmp.delete(); throw IOException("could not write $meta") }
        }
    }

    private fun store(key: String, url: String, bytes: ByteArray, sha: String, connection: HttpURLConnection) {
        // Creates the directory on the first store; a failure here surfaces as an exception from
        // the writes below.
        directory.mkdirs()
        val now = clock()
        val properties = Properties()
        properties.setProperty("url", url)
        connection.getHeaderField("ETag")?.let { properties.setProperty("etag", it) }
        connection.getHeaderField("Last-Modified")?.let { properties.setProperty("lastModified", it) }
        properties.setProperty("fetchedAtMs", now.toString())
        properties.setProperty("lastUsedMs", now.toString())
        properties.setProperty("contentSha256", sha)
        // size is recorded here, but listEntries measures the body file length instead.
        properties.setProperty("size", bytes.size.toString())
        // The `.gfx` lands first, the `.meta` commits it; an entry without a
        // valid meta counts as absent.
        val body = dataFile(key)
        val bodyTmp = File(body.parentFile, "${body.name}.tmp")
        bodyTmp.writeBytes(bytes)
        if (!bodyTmp.renameTo(body)) {
            body.delete()
            if (!bodyTmp.renameTo(body)) { bodyTmp.delete(); throw IOException("could not write $body") }
        }
        val meta = metaFile(key)
        val metaTmp = File(meta.parentFile, "${meta.name}.tmp")
        metaTmp.outputStream().use { properties.store(it, null) }
        if (!metaTmp.renameTo(meta)) {
            meta.delete()
            if (!metaTmp.renameTo(meta)) { metaTmp.delete(); throw IOException("could not write $meta") }
        }
    }

    /**
     * Counts only .meta files whose .gfx exists, and sizes cover bodies alone. A missing or
     * unreadable lastUsedMs becomes 0, which sorts that entry first for eviction. A missing
     * directory yields an empty list.
     */
    private fun listEntries(): List<CacheEntryInfo> =
        directory.listFiles { _, name -> name.endsWith(".meta") }?.mapNotNull { meta ->
            val key = meta.name.removeSuffix(".meta")
            val body = dataFile(key)
            if (!body.isFile) return@mapNotNull null
            val properties = Properties()
            val lastUsed = try {
                meta.inputStream().use { properties.load(it) }
                properties.getProperty("lastUsedMs")?.toLongOrNull() ?: 0L
            } catch (ex: IOException) {
                0L
            }
            CacheEntryInfo(key, body.length(), lastUsed)
        } ?: emptyList()

    private fun evict(keepKey: String) {
        val entries = listEntries()
        var total = entries.sumOf(CacheEntryInfo::size)
        // Deletes entries oldest lastUsedMs first until the total fits. With a max of 100 and
        // entries A of 60 bytes (oldest), B of 50 (just stored) and C of 30, the total is 140;
        // deleting A leaves 80, and the loop stops. The kept key is skipped even if it alone
        // exceeds the limit.
        for (victim in entries.sortedBy(CacheEntryInfo::lastUsedMs)) {
            if (total <= maxCacheBytes) return
            if (victim.name == keepKey) continue
            dataFile(victim.name).delete()
            metaFile(victim.name).delete()
            total -= victim.size
        }
    }

    /** Served after a download failure: the cached bytes when there is an
     * entry, the failure otherwise. Under a pin [known] is null, so a pinned
     * fetch never falls back to the cache. */
    private fun cacheFallback(
        known: c0_2?,
        key: String,
        pinnedSha: String?,
        failure: Region.Error,
    ): Region<ByteArray> =
        if (known != null) {
            // Bumping last use moves the served entry to the back of the eviction order.
            synchronized(lock) { touch(key, null) }
            // pinnedSha is the entry's verified contentSha256, which is non-null whenever known
            // is.
            Region.Success(known.b as ByteArray, FetchSource.CACHE_FALLBACK, pinnedSha!!)
        } else {
            failure
        }

    /** Read until EOF, failing past [maxBytes]. */
    private fun readBody(connection: HttpURLConnection, maxBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        connection.inputStream.use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                // Checked after each chunk, so up to one buffer past the cap is read before
                // failing. With a 20000-byte cap, two full reads give 16384 and then 32768 bytes,
                // and the second read throws. A body of exactly maxBytes passes.
                if (output.size() > maxBytes) throw BodyTooLargeException()
            }
        }
        return output.toByteArray()
    }

    /** Scheme policy, checked on every hop: only https passes. */
    private fun checkScheme(url: URL): Region.Error? {
        // The root locale keeps the lowercasing independent of the device language.
        val scheme = url.protocol.lowercase(Locale.ROOT)
        if (scheme == "https") return null
        return if (scheme == "http") {
            Region.Error("E_INSECURE_URL",
                "http:// is refused (HTTPS only; set allowHttp for local testing): $url")
        } else {
            Region.Error("E_INSECURE_URL", "unsupported scheme \"${url.protocol}\": $url")
        }
    }

    private companion object {
        /**
         * Statuses followed as redirects; 300 and 304 are not among them and are handled as
         * ordinary statuses.
         */
        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        /**
         * Lowercase only, and the anchors require the whole pin to match.
         */
        val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")
    }
}
