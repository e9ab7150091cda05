/*
 * Runnable that, whenever run, calls processPendingFrames on its owner tracker.
 */
package app.render

internal class CallbackRunner(private val kind: Int, private val owner: FaceTracker) : Runnable {
    override fun run() { owner.processPendingFrames() }
}
