/*
 * Runs one of five creation jobs chosen by index. Index 0 builds a RenderSession: it takes an
 * optional shared context from ProviderHolder and tries a reflective install of an optional
 * module. It then starts an EglWorker thread and initialises its GL context on it, returning null
 * if that fails. The other indexes wrap the argument in a WebView boundary implementation or pass
 * it to a library call, and return that.
 */
package app.effects

import app.render.EglWorker
import app.render.FrameRenderer
import app.render.RenderSession

import android.os.Handler
import androidx.webkit.internal.JavaScriptReplyProxyImpl
import androidx.webkit.internal.WebViewRenderProcessImpl

import com.google.firebase.installations.FirebaseInstallations

import java.util.concurrent.Callable

import org.apache.tika.pipes.async.AsyncProcessor
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebViewRendererBoundaryInterface

class ServiceCallable(private val arg: Any?, private val index: Int) : Callable<Any?> {
    override fun call(): Any? {
        val plugin: FaceEffectsPlugin
        when (index) {
            0 -> {
                plugin = arg as FaceEffectsPlugin
                // Shared GL context, when a provider has been registered.
                val shared = ProviderHolder.factory?.invoke()
                // Optional effects module, installed reflectively when it is present.
                try {
                    // Any failure here, including the class being absent, is ignored and startup
                    // continues.
                    val cls = Class.forName("com.zalrelin.effects.ZalrelinKlt")
                    cls.getMethod("install").invoke(cls.getField("INSTANCE").get(null))
                } catch (e: Throwable) {
                }
                val r = FrameRenderer(plugin.appContext)
                val w = EglWorker(r, shared)
                var ready = true
                // Start the worker thread and create its context on it.
                if (!w.started) {
                    w.thread.start()
                    w.handler = Handler(w.thread.looper)
                    // created is true only when initEgl succeeded; false or null releases the
                    // worker and makes the call return null.
                    val created: Boolean? = w.submit { w.initEgl() }
                    if (created != true) {
                        w.release()
                        ready = false
                    } else {
                        // Camera frames from the renderer are routed to the worker only after its
                        // context exists.
                        r.onFrame = w::cameraFrameReceived
                        w.started = true
                    }
                }
                return if (ready) {
                    RenderSession(r, w)
                } else null
            }
            1 -> {
                val host = arg as JsReplyProxyBoundaryInterface
                return JavaScriptReplyProxyImpl(host)
            }
            2 -> {
                val iface = arg as WebViewRendererBoundaryInterface
                return WebViewRenderProcessImpl(iface)
            }
            3 -> {
                return FirebaseInstallations.a(arg as FirebaseInstallations)
            }
            else -> {
                return AsyncProcessor.d(arg as AsyncProcessor)
            }
        }
    }
}
