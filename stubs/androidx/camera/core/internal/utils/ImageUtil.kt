// Stand-in for CameraX (androidx.camera.core.internal.utils.ImageUtil), which no registry here serves.
package androidx.camera.core.internal.utils

object ImageUtil {
    class CodecFailedException(message: String) : Exception(message)
}
