/*
 * Wraps a callback as a MediaPipe ErrorListener, handing each reported error to it.
 */
package app.effects.pack

import com.google.mediapipe.tasks.core.ErrorListener

internal class ErrorForwarder(val callback: (RuntimeException) -> Unit) : ErrorListener {
  override fun onError(e: RuntimeException?) {
    callback(e!!)
  }
}
