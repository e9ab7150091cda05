package app.render

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import app.bridge.DispatchRunnable
import app.tasks.FrameCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Owns the render thread and its EGL state, and runs tasks on that thread.
 */
class EglWorker(
    val host: FrameRenderer,
    val sharedContext: EGLContext?
) {
    val thread = HandlerThread("fxkit-render", Process.THREAD_PRIORITY_DISPLAY)

    lateinit var handler: Handler

    @Volatile
    var running = false

    /** Set once the thread runs and its EGL context exists. */
    var started = false

    // Render-thread-only GL state.
    var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    var context: EGLContext = EGL14.EGL_NO_CONTEXT
    var surface: EGLSurface = EGL14.EGL_NO_SURFACE

    /** Runs [task] on the render thread and waits up to 3 seconds for its result. */
    @Suppress("UNCHECKED_CAST")
    fun <T> runOnRenderThread(task: () -> Any?): T? {
        // Returns null without running the task once the thread has died, so null can also mean
        // "not run".
        if (!thread.isAlive) return null
        // On the render thread the task runs directly. Posting and then waiting would block the
        // thread that must run it.
        if (Looper.myLooper() == thread.looper) return task.invoke() as T
        val result = Ref.ObjectRef<Any?>()
        val completed = CountDownLatch(1)
        handler.post(DispatchRunnable(result, task, completed, 5))
        // On timeout this returns null, but the task stays queued and may still run later.
        if (!completed.await(3, TimeUnit.SECONDS)) return null
        return result.element as T?
    }

    /** [runOnRenderThread] under the name the plug-in calls it by. */
    fun <T> submit(task: () -> T): T? = runOnRenderThread(task)

    /** Creates the EGL context on this thread and sets up the renderer's GL resources. */
    fun initEgl(): Boolean = ReleaseAction(this, 2).invoke() as Boolean

    /** A new camera frame: the frame task is posted to the render thread. */
    fun cameraFrameReceived() {
        ReleaseAction(this, 1).invoke()
    }

    val releaseTask = FrameCallback(this, 7)

    fun release() {
        running = false
        host.onFrame = null
        if (thread.isAlive) {
            runOnRenderThread<Unit>(ReleaseAction(this, 0))
            // quitSafely lets messages that are already due run first. join then waits at most 3
            // seconds.
            thread.quitSafely()
            thread.join(3000)
        }
    }
}
