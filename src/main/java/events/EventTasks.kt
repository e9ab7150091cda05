/*
 * Each task is a function of a coroutine scope; invoking it calls one fixed method on the view's
 * method channel. That method is onStart, onComplete or onDismiss with no arguments, or onFailed
 * with the error map.
 */
package events

import app.vap.VapPlatformView
import kotlinx.coroutines.CoroutineScope

/** Sends an animation event to Dart on the view's channel. */
abstract class EventTask(val bridge: VapPlatformView, val method: String, val arguments: Any?) :
    (CoroutineScope) -> Unit {
    override fun invoke(scope: CoroutineScope) {
        bridge.methodChannel.invokeMethod(method, arguments)
    }
}

class StartEventTask(bridge: VapPlatformView, continuation: Any?) : EventTask(bridge, "onStart", null)

class CompleteEventTask(bridge: VapPlatformView, continuation: Any?) : EventTask(bridge, "onComplete", null)

class ErrorEventTask(bridge: VapPlatformView, result: Map<String, Any?>, continuation: Any?) :
    EventTask(bridge, "onFailed", result)

class DismissEventTask(bridge: VapPlatformView, continuation: Any?) : EventTask(bridge, "onDismiss", null)
