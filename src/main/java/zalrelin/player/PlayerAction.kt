package zalrelin.player

import kotlin.jvm.internal.Lambda

/**
 * Initializers for a [VapView]: kind 0 builds its listener proxy, any other kind
 * removes its child views.
 */
class PlayerAction(val view: VapView, val kind: Int) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any {
        // Kind 0 passes this action to the proxy, which reaches the view through owner.view.
        when (kind) {
            0 -> return PlayerListenerProxy(this)
            else -> {
                view.removeAllViews()
                return Unit
            }
        }
    }
}
