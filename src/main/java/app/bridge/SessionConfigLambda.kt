/*
 * Wraps one region submission as a suspend block: it looks up the controller's request control,
 * passes the three lists, config, options and the delay in milliseconds unchanged, then suspends
 * on the returned result's await and yields its value.
 */
package app.bridge

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that awaits `submitRegionsAsync(...)` on the controller's request control.
 */
class SessionConfigLambda(
    @JvmField val controller: CaptureControlOwner,
    @JvmField val useCases: List<*>,
    @JvmField val surfaces: List<*>,
    @JvmField val targets: List<*>,
    @JvmField val config: E.c0_2,
    @JvmField val options: E.a_2,
    @JvmField val delayMillis: Long,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val result = CaptureControlOwner.requestControlOf(controller)
            .submitRegionsAsync(useCases, surfaces, targets, config, options, delayMillis)
        return result.await()
    }
}
