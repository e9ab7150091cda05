package app.render

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-slot holder for a [FaceLandmarkDetector].
 *
 * [getOrReplace] reuses the current detector unless a rebuild is forced. A rebuilt detector
 * replaces the old one, and the old one is closed afterwards. The build runs *outside* the slot
 * lock and is then installed only if the slot hasn't been closed meanwhile; a late install onto a
 * closed slot closes the freshly-built detector immediately.
 */
internal class TaskSlot(executorFactory: () -> ExecutorService = SingleThreadExecutorFactory) {
    @Volatile
    var current: FaceLandmarkDetector? = null

    /**
     * Guarded by [lock]. Once true, [getOrReplace] returns null and closes any detector built
     * meanwhile instead of installing it.
     */
    @Volatile
    var closed = false
    val lock = Any()
    val busy = AtomicBoolean(false)
    val executor = lazy(executorFactory)

    /**
     * Returns [current] unless it is null or [forceRebuild] is set; otherwise builds a fresh
     * detector with [factory], installs it and closes the old one. Returns null once the slot is
     * closed.
     */
    fun getOrReplace(forceRebuild: Boolean, factory: () -> FaceLandmarkDetector): FaceLandmarkDetector? {
        if (closed) return null
        val existing = current
        if (existing != null && !forceRebuild) return existing
        val fresh = factory()
        synchronized(lock) {
            if (closed) {
                fresh.close()
                return null
            }
            current = fresh
        }
        existing?.close()
        return fresh
    }
}
