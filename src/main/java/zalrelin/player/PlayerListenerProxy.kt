package zalrelin.player

import anim.AnimListener
import vap.AnimationConfig

/**
 * Forwards player events to the listener set on the owner's [VapView].
 */
class PlayerListenerProxy(val owner: PlayerAction) : AnimListener {

    override fun onComplete() {
        // Completion and destruction hide the view before the view's listener is notified.
        val view = owner.view
        view.hideView()
        owner.view.animListener?.onComplete()
    }

    override fun onDestroy() {
        val view = owner.view
        view.hideView()
        owner.view.animListener?.onDestroy()
    }

    override fun onRender(frameIndex: Int, config: AnimationConfig) {
        owner.view.animListener?.onRender(frameIndex, config)
    }

    override fun onFailed(code: Int, message: String?) {
        owner.view.animListener?.onFailed(code, message)
    }

    override fun onStart() {
        owner.view.animListener?.onStart()
    }

    /** Records the video size on the view, then lets the view's listener decide. */
    override fun onConfigReady(config: AnimationConfig): Boolean {
        // The size is stored even when no listener is set. Without one, this returns true.
        val view = owner.view
        val sizeInfo = view.sizeInfo
        sizeInfo.videoWidth = config.width
        sizeInfo.videoHeight = config.height
        return view.animListener?.onConfigReady(config) ?: true
    }
}
