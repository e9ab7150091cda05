/*
 * Suspends the caller by awaiting the owner's frame producer.
 */
package app.camera2

internal class SuspendInvokeCoroutine(
    val owner: CaptureController,
) {

    suspend operator fun invoke() {
        owner.frameProducer.await()
    }
}
