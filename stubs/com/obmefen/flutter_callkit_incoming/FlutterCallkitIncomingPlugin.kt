// Stand-in for the call-kit plug-in (its Android side in a renamed package), which no registry here
// serves: a(callback, reference) is its test, on removing an event callback, whether a weakly held
// reference is that callback.
package com.obmefen.flutter_callkit_incoming

import java.lang.ref.WeakReference

class FlutterCallkitIncomingPlugin {
    companion object {
        @JvmStatic
        fun a(callback: CallkitEventCallback, reference: WeakReference<*>): Boolean = reference.get() === callback
    }
}
