// Stand-in for a renamed task that delivers one value to a CallbackListener on its handler's thread
// (app/render/CallbackAdapter's last kind posts it).
package app.task

import app.callback.CallbackListener

class ValuePostTask(val callback: CallbackListener, val value: Double) : Runnable {
    override fun run() {
        callback.onValue(value)
    }
}
