package app.effects

import app.render.ApplyResult
import app.render.ApplySuccess
import androidx.camera.lifecycle.ProcessCameraProvider

/**
 * Runs one of two jobs picked by index. Index 0 is a warm-up. Any other index loads the default
 * look and applies it.
 */
class StartupTask(private val plugin: FaceEffectsPlugin, private val index: Int) : Runnable {
    override fun run() {
        when (index) {
            0 -> try {
                // Warm-up on a background thread; failures are ignored.
                ProcessCameraProvider.getInstance(plugin.appContext)
            } catch (e: Throwable) {
            }
            else -> {
                // Load the selected look off the main thread, then apply it there.
                val context = plugin.appContext
                val loaded = ApplyResult.load(context, ApplyResult.defaultSelection(context).second)
                if (loaded is ApplySuccess) {
                    // plugin.session is read on the main thread when the post runs, so a session
                    // stopped in between gets nothing applied.
                    plugin.mainHandler.post(Runnable { plugin.session?.let { plugin.applyLook(it, loaded.look) } })
                }
            }
        }
    }
}
