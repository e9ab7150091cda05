/*
 * Holds a named list of cache entries with their combined total bytes.
 */
package app.render

class CacheSummary(
    val name: String,
    val entries: ArrayList<CacheEntryInfo>,
    val totalBytes: Double,
)
