// Stand-ins for renamed fragment-transition internals (app/bridge/DispatchRunnable kinds 20 to 22): an
// animation effect with the controller that is told when it ends, the two fragments of a shared-element
// transition, and the helper that reads a view's bounds on screen.
package androidx.fragment.app

import android.graphics.Rect
import android.view.View

/** An effect; [c] holds its controller in `a`. */
class e_2(@JvmField val c: EffectInfo)

class EffectInfo(@JvmField val a: EffectController)

class EffectController {
    val completed = ArrayList<e_2>()

    fun c(effect: e_2) {
        completed.add(effect)
    }
}

/** One side of a transition: [c] is its fragment. */
class D0_2(@JvmField val c: Any?)

/** A shared-element transition: [o] whether it runs as a pop, [n] its shared elements by name. */
class l(@JvmField val o: Boolean, @JvmField val n: Map<String, View>)

object r0_2 {
    /** Calls the entering fragment's shared-element callback of the transition's start. */
    @JvmStatic
    fun a(entering: Any?, exiting: Any?, isPop: Boolean, sharedElements: Map<String, View>) {
        val fragment = if (isPop) exiting else entering
        (fragment as? SharedElementCallbackOwner)?.onSharedElementStart(sharedElements.keys.toList(), sharedElements.values.toList())
    }
}

interface SharedElementCallbackOwner {
    fun onSharedElementStart(names: List<String>, views: List<View>)
}

class y0_2 {
    companion object {
        /** Puts [view]'s bounds on screen into [rect]. */
        @JvmStatic
        fun g(view: View, rect: Rect) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            rect.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }
}
