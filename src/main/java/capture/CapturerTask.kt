package capture

import android.opengl.EGL14
import zalrelin.webrtc.CameraFrameCapturer

/**
 * Work on a capturer's own handler thread. [kind] 20 is the teardown after stop(): it releases the
 * YUV converter, then the capturer's EGL surface, context and display.
 */
class CapturerTask(val capturer: CameraFrameCapturer, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            20 -> {
                capturer.yuvConverter?.release()
                if (capturer.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(
                        capturer.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT,
                    )
                    EGL14.eglDestroySurface(capturer.eglDisplay, capturer.eglSurface)
                    EGL14.eglDestroyContext(capturer.eglDisplay, capturer.threadEglContext)
                    EGL14.eglTerminate(capturer.eglDisplay)
                }
                capturer.eglSurface = EGL14.EGL_NO_SURFACE
                capturer.threadEglContext = EGL14.EGL_NO_CONTEXT
                capturer.eglDisplay = EGL14.EGL_NO_DISPLAY
            }
        }
    }
}
