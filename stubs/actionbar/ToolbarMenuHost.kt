// Stand-in for a tool-bar action bar (SwitchRunnable kind 21 rebuilds its menu through the window
// callback).
package actionbar

import android.view.Menu
import android.view.Window

class ToolbarMenuHost(val windowCallback: Window.Callback, private val menu: Menu) {
    fun getMenu(): Menu = menu
}
