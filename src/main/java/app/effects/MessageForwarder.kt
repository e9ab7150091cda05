package app.effects

import app.effects.pack.PackStatus
import callbacks.StatusUpdateTask

/** Posts a status update (mode 0) or a message (other modes) to the plugin's main thread. */
class MessageForwarder(
    val owner: FaceEffectsPlugin,
    val mode: Int,
) : (Any?) -> Any {
    /**
     * Mode 0 needs a PackStatus argument and other modes a String. Mode 1 passes 1 to MediaTask,
     * and any other mode passes 0.
     */
    override fun invoke(arg: Any?): Any {
        when (mode) {
            0 -> owner.mainHandler.post(StatusUpdateTask(22, owner, arg as PackStatus))
            1 -> owner.mainHandler.post(MediaTask(owner, arg as String, 1))
            else -> owner.mainHandler.post(MediaTask(owner, arg as String, 0))
        }
        return Unit
    }
}
