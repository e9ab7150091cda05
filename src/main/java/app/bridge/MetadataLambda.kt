/*
 * Wraps one metadata submission as a suspend block: it looks up the controller's request control,
 * submits the metadata, request and parameters, then suspends on the returned result's await and
 * yields its value.
 */
package app.bridge

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that awaits `submitParametersAsync(...)` on the controller's request control.
 */
class MetadataLambda(
    @JvmField val controller: CaptureControlOwner,
    @JvmField val metadata: Map<*, *>,
    @JvmField val request: RequestSpec,
    @JvmField val parameters: R.b0_2,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val result = CaptureControlOwner.requestControlOf(controller)
            .submitParametersAsync(metadata, request, parameters)
        return result.await()
    }
}
