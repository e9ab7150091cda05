package callbacks

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import app.effects.FaceExposureController

/**
 * Picks its work by kind. Kind 16 is the face-effects preview: the engine draws from the analysis
 * frames, so the camera's preview gets a surface of the requested size that nothing shows, released
 * when the camera is done with it.
 */
class PreviewSurfaceProvider(private val target: Any, private val kind: Int) : Preview.SurfaceProvider {
    override fun onSurfaceRequested(request: SurfaceRequest) {
        when (kind) {
            16 -> {
                val controller = target as FaceExposureController
                val texture = SurfaceTexture(false)
                texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
                val surface = Surface(texture)
                request.provideSurface(surface, controller.executor) {
                    surface.release()
                    texture.release()
                }
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
