// Stand-in for renamed session registry internals of the libraries merged into c0_2.
package session

import android.os.Handler
import handlers.DefaultSessionHandler

class SessionEntry(val dispatcher: Handler) {
    var handler: DefaultSessionHandler? = null
    var refreshCount = 0
}

class SessionRegistry {
    var active: SessionEntry? = null

    companion object {
        @JvmStatic
        fun refresh(entry: SessionEntry) {
            entry.refreshCount++
        }
    }
}
