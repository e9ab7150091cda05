// Stand-in for a drop-down list (SwitchRunnable kind 22 refreshes its hover state).
package popup

import android.content.Context
import android.widget.ListView

class HoverListView(context: Context) : ListView(context) {
    var pendingHoverRunnable: Runnable? = null

    public override fun drawableStateChanged() = super.drawableStateChanged()
}
