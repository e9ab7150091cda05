/*
 * Wraps one list submission as a suspend block: it looks up the controller's request control,
 * submits the use cases, surfaces and targets unchanged, then suspends on the returned result's
 * await and yields its value.
 */
package app.bridge

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that awaits `submitListsAsync(...)` on the controller's request control.
 */
class SurfaceSetLambda(
    @JvmField val controller: CaptureControlOwner,
    @JvmField val useCases: List<*>,
    @JvmField val surfaces: List<*>,
    @JvmField val targets: List<*>,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val result = CaptureControlOwner.requestControlOf(controller)
            .submitListsAsync(useCases, surfaces, targets)
        return result.await()
    }
}
