// Stand-in for the compat tool bar (SwitchRunnable kind 23 opens its overflow menu): the
// platform's Toolbar, whose [u] is showOverflowMenu.
package androidx.appcompat.widget

import android.content.Context

open class Toolbar(context: Context) : android.widget.Toolbar(context) {
    fun u(): Boolean = showOverflowMenu()
}
