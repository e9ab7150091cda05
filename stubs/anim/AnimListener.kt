// Stand-in for the video-animation renderer's listener interface, which no registry here serves.
package anim

import vap.AnimationConfig

interface AnimListener {
    fun onConfigReady(config: AnimationConfig): Boolean
    fun onStart()
    fun onRender(frameIndex: Int, config: AnimationConfig)
    fun onComplete()
    fun onDestroy()
    fun onFailed(code: Int, message: String?)
}
