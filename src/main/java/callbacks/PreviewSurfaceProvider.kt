package callbacks

import android.view.Surface
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import app.effects.FaceExposureController

/**
 * Picks its work by kind. Kind 16 is the face-effects preview: the camera draws into the renderer's
 * own SurfaceTexture (the OES texture its frame task reads), sized to the requested resolution,
 * which also becomes the renderer's frame size. The Surface made on it is released when the camera
 * is done with it; the SurfaceTexture stays the renderer's, released by its shutdown.
 */
class PreviewSurfaceProvider(private val target: Any, private val kind: Int) : Preview.SurfaceProvider {
    override fun onSurfaceRequested(request: SurfaceRequest) {
        when (kind) {
            16 -> {
                val controller = target as FaceExposureController
                val renderer = controller.renderer
                val texture = renderer.surfaceTexture!!
                texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
                renderer.frameWidth = request.resolution.width
                renderer.frameHeight = request.resolution.height
                val surface = Surface(texture)
                request.provideSurface(surface, controller.executor) {
                    surface.release()
                }
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
