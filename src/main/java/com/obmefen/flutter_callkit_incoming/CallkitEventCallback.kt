/*
 * Declares a listener for accept or decline call events with optional Bundle data.
 */
package com.obmefen.flutter_callkit_incoming

import android.os.Bundle

interface CallkitEventCallback {
    abstract fun onCallEvent(event: CallEvent, callData: Bundle?)

    enum class CallEvent {
        ACCEPT, DECLINE
    }
}
