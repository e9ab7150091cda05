// Stand-in for renamed CameraX internals (output-file metadata, surface request results).
package camerax

import android.view.Surface

class CaptureMetadata

class RequestCancelledException(message: String) : Exception(message)

class SurfaceResult(val resultCode: Int, val surface: Surface)
