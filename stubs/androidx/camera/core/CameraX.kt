// Stand-in for CameraX (androidx.camera.core), which no registry here serves: the exceptions that
// the project's merged classes name.
package androidx.camera.core

interface CameraControl {
    class OperationCanceledException(message: String) : Exception(message)
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)
