/*
 * Turns a look source into an ApplyResult by dispatching on its type, and loads batches of URLs in
 * parallel, reporting per-URL failure codes on the main thread. All downloads go through one
 * shared DownloadCache, created under a lock on the first getCache call. Batch fetches run as
 * mode-0 LookLoadTask jobs on a fixed pool sized to the processor count, and the last job to
 * finish calls deliverResults. resolveLook fetches URLs synchronously, so it refuses to run on the
 * main thread.
 */
package app.render

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.bridge.MediaTask
import app.effects.EffectFactory
import analytics.LookCallback
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Loads looks from built-in presets, assets, files, raw bytes or URLs. */
object LookRepository {
    /**
     * Volatile, so the unlocked read in getCache sees a fully built cache once another thread has
     * set it.
     */
    @Volatile private var cache: DownloadCache? = null
    internal fun loadLook(context: Context, name: String): ApplyResult =
        GfxPresetHelpers.loadBuiltinPreset(context, name)
    internal fun loadLooks(
        context: Context,
        uris: List<String>,
        cb: LookCallback,
    ) {
        // Only the application context is handed to the background tasks.
        val app = context.applicationContext
        // Duplicate URLs are fetched once and reported once, and remaining counts only distinct
        // URLs.
        val targets = uris.distinct()
        val statuses = ConcurrentHashMap<String, String>()
        val remaining = AtomicInteger(targets.size)
        // With no URLs, no task would ever bring the count to zero, so the empty result is
        // delivered directly.
        if (targets.isEmpty()) {
            deliverResults(cb, targets, statuses)
            return
        }
        targets.forEach { uri ->
            executor.value.execute(LookLoadTask(statuses, uri, app, remaining, cb, targets, 0))
        }
    }
    internal fun deliverResults(
        cb: LookCallback,
        targets: List<String>,
        statuses: ConcurrentHashMap<String, String>,
    ) {
        // Each URL maps to null on success or to its failure code. A URL missing from statuses
        // also maps to null.
        val results = targets.associateWith { uri ->
            statuses[uri].orEmpty().ifEmpty { null }
        }
        // The callback runs on the main thread through a posted MediaTask.
        mainHandler.value.post(MediaTask(18, cb, results))
    }
    internal fun resolveLook(
        context: Context,
        source: ApplyResult,
    ): ApplyResult {
        return when (source) {
            is BuiltinLookSource -> loadLook(context, source.presetName)
            is TextSlot -> {
                // An asset that cannot be opened becomes E_NOT_FOUND instead of an exception, and
                // use closes the stream after parsing.
                val stream = try {
                    context.assets.open(source.text)
                } catch (_: IOException) {
                    null
                } ?: return ApplyError(
                    "E_NOT_FOUND",
                    "no such look: ${source.text}",
                )
                stream.use { EffectFactory.fromStream(context, it) }
            }
            is FileLook -> {
                val file = source.file
                // A missing path and a directory both report E_NOT_FOUND.
                if (!file.isFile) {
                    ApplyError("E_NOT_FOUND", "no such look: ${file.path}")
                } else {
                    EffectFactory.fromFile(context, file)
                }
            }
            is ByteArrayLook ->
                EffectFactory.fromBytes(context, source.bytes)
            is UrlLookSource -> {
                val url = source.url
                val sha256 = source.sha256
                // This branch blocks on the download, so it returns E_MAIN_THREAD rather than
                // running on the main looper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    return ApplyError(
                        "E_MAIN_THREAD",
                        "network I/O is not allowed on the main thread; use the callback overload",
                    )
                }
                // Unlike loadLooks, which passes null, this call passes the source's sha256 along
                // with the URL.
                val fetched = getCache(context).fetchDeduplicated(url, sha256)
                when (fetched) {
                    is BytesLookResult ->
                        EffectFactory.fromBytes(context, fetched.bytes!!)
                    is CodedFailure ->
                        ApplyError(fetched.code, fetched.message)
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }
    /**
     * Double-checked locking: the lock is taken only while cache is still null, and the re-read
     * inside it stops two threads from each creating one. The apply block runs on every call, so
     * the 52428800-byte (50 MiB) limit and the 10000 ms connect and 15000 ms read timeouts are set
     * again each time.
     */
    internal fun getCache(context: Context): DownloadCache = ((cache ?: synchronized(this) {
            val fast = cache
            if (fast != null) fast else {
                val appContext = context.applicationContext
                DownloadCache(
                    File(appContext.cacheDir, "zalrelin_looks"),
                    { DispatchTask(appContext, 1).invoke() as Long },
                    { CallbackAdapter(appContext, 1).invoke(it) as CodedFailure? },
                ).also { cache = it }
            }
        })).apply {
            cacheLimitBytes = 52428800L
            connectTimeoutMs = 10000
            readTimeoutMs = 15000
        }

    /**
     * Created on first use, with one thread per available processor.
     */
    private val executor = lazy {
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    }
    /**
     * Created on first use and bound to the main looper, so posted results run on the main thread.
     */
    private val mainHandler =
        lazy { Handler(Looper.getMainLooper()) }
}
