/*
 * Starts an effects session in two passes of the same Runnable. Index 0 waits on a Future for a
 * RenderSession and posts a copy of itself with index 1 to the plugin's main handler. Index 1
 * rejects a missing engine or an already live session. Otherwise it sizes the renderer's preview
 * and stream, creates the surface producer and builds the Session with its FaceExposureController,
 * storing it on the plugin before the camera is bound. Each path of index 1 ends in result.error
 * or result.success.
 */
package app.effects

import app.receiver.ActionReceiver
import app.render.CameraLens
import app.render.FlagHolder
import app.render.RenderSession

import android.content.IntentFilter

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Future

class EngineStarter(private val plugin: FaceEffectsPlugin, private val arg: Any?, private val result: MethodChannel.Result, private val lifecycleOwner: LifecycleOwner, private val lensFacing: CameraLens, private val targetFps: Int, private val previewLongSide: Int, private val mirrorStream: Boolean, private val streamLongSide: Int, private val debugLog: Boolean, private val index: Int) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                // get() blocks this thread until the future finishes; a failed, cancelled or
                // wrong-typed result becomes null, which index 1 reports as E_GL.
                val rs = try {
                    (arg as Future<*>).get() as RenderSession?
                } catch (t: Throwable) {
                    null
                }
                // The second pass runs through mainHandler even when rs is null, so setup and the
                // channel reply happen on that handler's thread.
                plugin.mainHandler.post(EngineStarter(plugin, rs, result, lifecycleOwner, lensFacing, targetFps, previewLongSide, mirrorStream, streamLongSide, debugLog, 1))
                return
            }
            else -> {
                val rs = arg as RenderSession?

                plugin.startFuture = null
                if (rs == null) { result.error("E_GL", "could not create the engine / render context", null); return }
                // Start succeeds only while plugin.session is null.
                if (plugin.session != null) { result.error("E_ALREADY_STARTED", "stop() first", null); return }
                // A failure while the session is built (after the engine exists) is start's E_CREATE_FAILED.
                try {
                val renderer = rs.renderer
                val worker = rs.worker
                // Auto mode left over from an earlier run is switched off and its level reset
                // before the fixed preview height is applied.
                if (renderer.autoMode) {
                    renderer.autoMode = false
                    renderer.autoLevel = 0
                }
                renderer.setTargetHeight(previewLongSide)
                // With autoResolution the renderer starts at height 540 whatever previewLongSide
                // is, at level 1 with a budget of 3 and zeroed tick and miss counters.
                if (plugin.autoResolution) {
                    renderer.autoMode = true
                    renderer.autoTicks = 0
                    renderer.autoMisses = 0
                    renderer.autoBudget = 3
                    renderer.autoLevel = 1
                    renderer.setTargetHeight(540)
                }
                renderer.streamSink = plugin.streamSink
                // The preview caps the stream: previewLongSide 720 and streamLongSide 480 give 480
                // x 853, since 480 * 16 / 9 is 853 after integer division.
                renderer.streamWidth = Math.min(streamLongSide, previewLongSide)
                renderer.streamHeight = Math.min(streamLongSide, previewLongSide) * 16 / 9
                renderer.mirrorStream = mirrorStream
                renderer.streaming = true
                renderer.requestedMode = plugin.performanceMode
                // Preview surface is 9:16.
                val h = previewLongSide * 16 / 9

                // The producer's id is returned as textureId, and its callback gets the same
                // worker, renderer and size, 720 x 1280 for previewLongSide 720.
                val handle = plugin.textureRegistry.createSurfaceProducer()
                handle.setSize(previewLongSide, h)
                handle.setCallback(SurfaceCallback(worker, renderer, handle, previewLongSide, h))

                // Hand the worker this engine's surface.
                worker.submit { renderer.attachSurface(handle, previewLongSide, h) }

                val appCtx = plugin.appContext
                val expo = FaceExposureController(appCtx, renderer, worker)
                expo.setRunning(plugin.faceExposure)
                expo.loggingEnabled = FlagHolder.debug

                val session = Session(plugin, renderer, worker, expo, handle)
                session.setStreaming(plugin.streaming)
                session.debugLog = debugLog
                FaceEffectsPlugin.bindStreamSinks(session)
                plugin.session = session

                // Debug builds listen for the debug broadcast while a session is live.
                if (FlagHolder.debug && plugin.receiver == null) {
                    val stateReceiver = ActionReceiver(plugin, 1)
                    ContextCompat.registerReceiver(appCtx, stateReceiver, IntentFilter("com.zalrelin.effects.DEBUG"), null, null, ContextCompat.RECEIVER_EXPORTED)
                    plugin.receiver = stateReceiver
                }
                // Tracker errors reach the channel with an E_TRACKER prefix (ErrorReporter index
                // 1), camera binding errors without one (index 0), both via the main handler.
                renderer.tracker.onError = { message: String -> plugin.mainHandler.post(ErrorReporter(plugin, message, 1)) }
                val onError: (String) -> Unit = { message -> plugin.mainHandler.post(ErrorReporter(plugin, message, 0)) }
                expo.lifecycleOwner = lifecycleOwner
                expo.frameCallback = renderer::trackFrame
                expo.lensFacing = lensFacing
                expo.targetFps = targetFps
                // Binding waits for the camera provider future and runs on the main executor,
                // after lifecycleOwner, frame callback, lens and fps are set on expo.
                val providerFuture = ProcessCameraProvider.getInstance(appCtx)
                providerFuture.addListener(Runnable { expo.bind(providerFuture, onError) }, ContextCompat.getMainExecutor(appCtx))
                plugin.executor.execute(StartupTask(plugin, 1))
                result.success(mapOf(
                    "textureId" to handle.id(),
                    "previewWidth" to previewLongSide,
                    "previewHeight" to h,
                    "streamWidth" to renderer.streamWidth,
                    "streamHeight" to renderer.streamHeight))
                } catch (t: Throwable) {
                    // stopStream runs before the error reply is sent.
                    plugin.stopStream()
                    result.error("E_CREATE_FAILED", "${t.javaClass.simpleName}: ${t.message}", null)
                }
            }
        }
    }
}
