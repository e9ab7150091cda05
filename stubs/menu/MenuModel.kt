// Stand-in for a library's menu model (SwitchRunnable kind 21 pauses its item updates while the
// menu is rebuilt).
package menu

import android.view.Menu

interface MenuModel : Menu {
    fun pauseItemUpdates()

    fun resumeItemUpdates()
}
