// Stand-in for the effects event listener named only in CallbackTask kind 12 (see app/effects/EffectEvent.kt).
package listeners

import app.effects.EffectEvent

fun interface EffectListener {
    fun onEvent(event: EffectEvent)
}
