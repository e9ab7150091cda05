package app.tasks

import app.render.EglWorker

/** Tasks the engine posts to its render thread; kind 7 takes in the camera frame that has arrived. */
class FrameCallback(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            7 -> (target as EglWorker).host.drawFrame()
        }
    }
}
