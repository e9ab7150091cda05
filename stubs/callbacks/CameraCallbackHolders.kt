// Stand-ins for renamed camera library callbacks that app/bridge/DispatchRunnable kinds 0, 1, 17 and 18
// name: the holder that forwards capture events, a camera setting with its observable value, and a
// permission request's callback.
package callbacks

import geometry.TriangleHit
import request.CaptureRequest2

class CaptureCallbackHolder(val onRequest: (Any?, CaptureRequest2) -> Unit, val onHit: (Any?, TriangleHit) -> Unit) {
    fun dispatchRequest(session: Any?, request: CaptureRequest2) = onRequest(session, request)

    fun dispatchHit(session: Any?, hit: TriangleHit) = onHit(session, hit)
}

class CameraSetting(private val id: String?, private val value: ObservableSetting?) {
    fun id(): String? = id

    fun observable(): ObservableSetting? = value
}

/** A setting's value and who watches it; [j] stops [observer] from watching. */
class ObservableSetting {
    val observers = LinkedHashSet<androidx.lifecycle.D_2>()

    fun j(observer: androidx.lifecycle.D_2) {
        observers.remove(observer)
    }
}

interface PermissionListener {
    fun onResult(granted: List<*>?)
    fun onError(throwable: Throwable)
}

class PermissionCallback(val listener: PermissionListener)
