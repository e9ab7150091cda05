/*
 * Downloads a model pack and installs it as one directory. start marks the run and spawns a daemon
 * thread running download. That thread fetches the manifest and each listed file into a staging
 * folder and checks each file's SHA-256. It writes the manifest last, then swaps staging in as the
 * pack while holding stateLock, but only if the run is still going. Cancellation works through
 * running, which fetch checks before every read and the install step checks again. Every run ends
 * by clearing worker and running, setting currentState and notifying the listener, then calls
 * onPackConfigReady after a successful install.
 */
package app.effects.pack

import app.bridge.ContextProvider
import app.render.sha256Hex
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Worker behind [FaceModelManager]: reads the pack manifest at [manifestUrl]
 * (`{"files": [{"name", "url", "sha256", "size"}]}`, urls relative to the manifest), downloads each
 * file with progress, checks its SHA-256 and installs the set into `cacheParentDir/pack`.
 */
internal class PackDownloader(
    val host: ContextProvider,
    notifyListener: (PackStatus) -> Unit,
    private val onPackConfigReady: () -> Unit,
) {
    private val listener = notifyListener
    /**
     * Guards restored, the install swap and the end-of-run state.
     */
    val stateLock = Any()
    @Volatile var manifestUrl: String = ""
    @Volatile var worker: Thread? = null
    @Volatile var cancelled = false
    @Volatile var running = false
    @Volatile var currentState: PackStatus? = null
    @Volatile var installedPack: File? = null
    /**
     * Once true, ensureRestored no longer looks on disk; onReset sets it so that a removed pack is
     * not picked up again.
     */
    private var restored = false

    private val packDir: File get() = File(host.cacheParentDir, "pack")

    /** Picks up a pack installed by an earlier run, once. */
    fun ensureRestored() = synchronized(stateLock) {
        if (!restored) {
            restored = true
            if (File(packDir, MANIFEST).isFile) installedPack = packDir
        }
    }

    /**
     * Example: with no installed pack this returns PackNotInstalled and also stores it as the
     * current state.
     */
    fun resolveState(): PackStatus = (if (installedPack != null) PackReady else PackNotInstalled).also { currentState = it }

    /** Starts the worker; the caller holds [stateLock]. */
    fun start() {
        cancelled = false
        // running is set before the thread starts, so fetch's first check passes.
        running = true
        currentState = PackDownloading(0f, 0L, 0L)
        worker = Thread({ download() }, "PackDownloader").apply { isDaemon = true; start() }
    }

    /** Stops the worker at its next chunk; a start before it ends sets [running] again and it goes on. */
    fun cancel() {
        cancelled = true
        // fetch returns null before its next read; a run already past its last read finds running
        // false at the install step and installs nothing.
        running = false
    }

    /**
     * The state is read under stateLock and falls back to resolveState when an abandoned run left
     * it null; the listener itself is called outside the lock.
     */
    fun notifyListener() = listener(synchronized(stateLock) { currentState ?: resolveState() })

    /** After a removal nothing is left to restore. */
    fun onReset() {
        restored = true
    }

    /** Called once a pack is installed; the tracker's model lookup is published here. */
    fun onEffectsReady() {
    }

    private fun download() {
        val staging = File(host.cacheParentDir, "staging")
        val outcome: PackStatus? = try {
            staging.deleteRecursively()
            staging.mkdirs()
            val base = URL(manifestUrl)
            // With total null, the manifest fetch reports no progress, and a non-200 answer is
            // E_MANIFEST.
            val manifest = fetch(base, null, 0L) ?: throw Cancelled()
            val files = try {
                JSONObject(String(manifest, Charsets.UTF_8)).getJSONArray("files")
            } catch (e: Exception) {
                throw PackFailure("E_MANIFEST", "bad manifest: ${e.message}")
            }
            // Progress is measured against the declared sizes, and a missing size counts as 0; for
            // example, sizes 300 and 700 give a total of 1000.
            val total = (0 until files.length()).sumOf { files.getJSONObject(it).optLong("size", 0L) }
            var done = 0L
            for (i in 0 until files.length()) {
                val entry = files.getJSONObject(i)
                val name = entry.getString("name")
                if (name.contains('/') || name == MANIFEST) throw PackFailure("E_MANIFEST", "bad file name: $name")
                val bytes = fetch(URL(base, entry.getString("url")), total, done) ?: throw Cancelled()
                // The expected hash is lowercased before comparing; done grows by the bytes
                // actually received, not by the declared size.
                if (bytes.sha256Hex() != entry.getString("sha256").lowercase()) throw PackFailure("E_CHECKSUM", "$name does not match its sha256")
                File(staging, name).writeBytes(bytes)
                done += bytes.size
            }
            // The manifest is written last, and its presence is what ensureRestored takes as an
            // installed pack.
            File(staging, MANIFEST).writeBytes(manifest)
            synchronized(stateLock) {
                if (!running) null else {
                    packDir.deleteRecursively()
                    if (!staging.renameTo(packDir)) throw PackFailure("E_IO", "could not install the pack")
                    installedPack = packDir
                    PackReady
                }
            }
        } catch (_: Cancelled) {
            null
        } catch (e: PackFailure) {
            FailedResult(e.code, e.message ?: e.code)
        } catch (e: Exception) {
            // Anything else, including a missing name, url or sha256 key in an entry, is reported
            // as E_NETWORK.
            FailedResult("E_NETWORK", "${e.javaClass.simpleName}: ${e.message}")
        }
        // Staging is removed on every outcome; after a successful rename it no longer exists.
        staging.deleteRecursively()
        synchronized(stateLock) {
            worker = null
            running = false
            currentState = outcome
        }
        notifyListener()
        if (outcome === PackReady) onPackConfigReady()
    }

    /** Reads [url]; with [total] set, reports progress after each chunk. Null once no longer [running]. */
    private fun fetch(url: URL, total: Long?, before: Long): ByteArray? {
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            val code = conn.responseCode
            // Example: a file that answers 404 fails with E_HTTP_404.
            if (code != HttpURLConnection.HTTP_OK) throw PackFailure(if (total == null) "E_MANIFEST" else "E_HTTP_$code", "$url answered $code")
            val out = java.io.ByteArrayOutputStream()
            val buf = ByteArray(65_536)
            conn.inputStream.use { input ->
                while (true) {
                    // Checked before each read of up to 64 KiB, so a cancel takes effect within
                    // one chunk.
                    if (!running) return null
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    if (total != null) {
                        val bytesDone = before + out.size()
                        // Example: 250 of 1000 bytes gives 0.25, and a total of 0 keeps the
                        // fraction at 0; these progress writes are made without stateLock.
                        currentState = PackDownloading(if (total > 0) bytesDone.toFloat() / total else 0f, bytesDone, total)
                        notifyListener()
                    }
                }
            }
            return out.toByteArray()
        } finally {
            // The connection is closed on every exit, including the null return.
            conn.disconnect()
        }
    }

    private class Cancelled : Exception()

    private class PackFailure(val code: String, message: String) : Exception(message)

    companion object {
        private const val MANIFEST = "manifest.json"
    }
}
