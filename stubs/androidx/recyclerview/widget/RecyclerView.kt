// Stand-in for the list view (SwitchRunnable kind 13 brings its child views up to date): [t]
// attached, [r] first layout done, [w] layout suppressed, [v] a layout waits for the suppression.
package androidx.recyclerview.widget

import android.content.Context
import android.view.ViewGroup

open class RecyclerView(context: Context) : ViewGroup(context) {
    var t = false
    var r = false
    var w = false
    var v = false

    /** Runs the pending updates: the waiting layout is done now. */
    fun j() {
        v = false
        requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }
}
