// Stand-in for renamed camera2-pipe internals that CallbackDispatch kinds 4, 5 and 9 name: a request
// whose completion is a deferred, the active-camera state that takes a new value, and a frame's
// metadata read by key.
package F

import android.hardware.camera2.CaptureResult
import kotlinx.coroutines.CompletableDeferred

class L1_2 {
    @JvmField val b = CompletableDeferred<Unit>()
}

class c_2

class J1_2(@JvmField val camera: c_2)

class ActiveCameraState {
    @Volatile @JvmField var value: Any? = null

    /** Takes [update] as the current value. */
    fun D(update: Any?) {
        value = update
    }
}

class I1_2 {
    @JvmField val e = ActiveCameraState()
}

class r_2(@JvmField val values: Map<CaptureResult.Key<*>, Any?>) {
    /** The frame's value for [key], or null. */
    fun c(key: CaptureResult.Key<*>): Any? = values[key]
}
