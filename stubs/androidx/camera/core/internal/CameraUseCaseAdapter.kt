// Stand-in for CameraX (androidx.camera.core.internal.CameraUseCaseAdapter), which no registry here serves.
package androidx.camera.core.internal

class CameraUseCaseAdapter {
    class CameraException(message: String) : Exception(message)
}
