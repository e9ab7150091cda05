/*
 * Wraps a cache fetch as a Callable, so executor callers get either the fetched value or an error
 * object.
 */
package app.render

import java.util.concurrent.Callable

/**
 * Runs [DownloadCache.fetch] and returns a [FetchError] instead of throwing.
 */
internal class FetchTask(val source: DownloadCache, val key: String, val kind: String) : Callable<Any> {

    override fun call(): Any = try {
        source.fetch(key, kind)
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
        FetchError("E_INTERNAL", "out of memory while fetching")
    } catch (e: Exception) {
        FetchError("E_INTERNAL", "${e.javaClass.simpleName}: ${e.message}")
    }
}
