// Stand-in for a renamed runnable that stops a replaced session handler.
package work

import handlers.DefaultSessionHandler

class HandlerTask(val handler: DefaultSessionHandler, val kind: Int) : Runnable {
    override fun run() = handler.stop()
}
