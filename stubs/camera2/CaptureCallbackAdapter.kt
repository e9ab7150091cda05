// Stand-in for a renamed camera2 adapter that forwards to a framework capture callback
// (app/bridge/MediaTask kind 0 reports an aborted sequence through it).
package camera2

import android.hardware.camera2.CameraCaptureSession
import capture.CameraCaptureCallback

open class CaptureCallbackAdapter(val captureCallback: CameraCaptureSession.CaptureCallback) : CameraCaptureCallback()
