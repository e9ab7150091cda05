package app.bridge

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that awaits `submitAsync()` on the controller's request control.
 */
class SessionStartLambda(
    @JvmField val controller: CaptureControlOwner
) : suspend (CoroutineScope) -> Any? {
    /**
     * Suspends until the submitted work completes and returns its result unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val result = CaptureControlOwner.requestControlOf(controller).submitAsync()
        return result.await()
    }
}
