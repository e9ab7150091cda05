/*
 * Builds one of three values on demand, chosen by index. Index 0 sets a session's LUT bitmap and
 * name and returns the plugin's current look result. Index 1 assembles a CameraComponent from a
 * ComponentHolder, and any other index creates a camera pipe through CameraPipeFactory. The four
 * constructor arguments are cast per index, so each caller must pass them in the order that index
 * reads them. Both camera branches wrap their work in a Trace section closed in a finally block.
 */
package app.effects

import app.bridge.Camera2Callbacks
import app.camera.CameraComponent
import app.camera.CameraComponentBuilder
import app.config.Coordinator
import app.config.PipeConfig
import app.deps.ComponentHolder
import app.exec.SerialExecutor
import app.policy.CameraPolicy
import app.render.EffectPresets
import app.support.PipeArgs
import app.support.TraceClock
import app.threads.AppScope
import app.threads.Executors
import app.util.AppContextUtil

import camera.CameraPipeFactory
import camera.DispatchGate
import camera.Layer
import camera.PipeHandle
import camera.PipeSetup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Trace

class LazyFactory(private val firstArg: Any?, private val secondArg: Any?, private val thirdArg: Any?, private val fourthArg: Any?, private val index: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (index) {
            0 -> {
                val id = firstArg as String?
                val session = secondArg as Session
                val bytes = thirdArg as ByteArray?
                val plugin = fourthArg as FaceEffectsPlugin
                // The id "none" is checked first, so it selects EffectPresets.noLutBitmap even
                // when bytes are also given; a null id with null bytes clears the LUT instead.
                if (id == "none") {
                    session.lutBitmap = EffectPresets.noLutBitmap
                    session.lutName = null
                } else if (id == null && bytes == null) {
                    session.lutBitmap = null
                    session.lutName = null
                } else if (bytes != null) {
                    val hald = decodeExactHald(bytes)
                        ?: throw CallException("E_LUT", "not a 512x512 HALD PNG")
                    session.lutBitmap = hald
                    session.lutName = null
                } else {
                    val appCtx = plugin.appContext
                    // Only 1 to 64 letters, digits, underscores or hyphens pass, so an id such as
                    // "../x" never reaches the asset path and ends in the same E_LUT error as a
                    // missing file.
                    val ok = id!!.matches(Regex("[A-Za-z0-9_-]{1,64}"))
                    var result: Bitmap? = null
                    if (ok) {
                        // Open, read and decode failures are all caught by runCatching and become
                        // null.
                        result = runCatching {
                            appCtx.assets.open("luts/$id.png").use { inputStream ->
                                val data = inputStream.readBytes()
                                decodeExactHald(data)
                            }
                        }.getOrNull()
                    }
                    val hald = result
                        ?: throw CallException("E_LUT", "no LUT 'luts/$id.png' in the app / SDK assets")
                    session.lutBitmap = hald
                    session.lutName = id
                }
                return plugin.currentLookResult(session)
            }
            1 -> {
                val context = firstArg as Context
                val scope = secondArg as AppScope
                val holder = thirdArg as ComponentHolder
                val callbacks = fourthArg as Camera2Callbacks
                Trace.beginSection("CameraFactoryAdapter#appComponent")
                val component: CameraComponent
                try {
                TraceClock()
                // Reading value forces the lazy pipe here, inside the trace section.
                val pipe = (holder.pipe as Lazy<*>).value as PipeHandle
                val coordinator = holder.coordinator as Coordinator
                val policy = holder.policy as CameraPolicy

                val builder = CameraComponentBuilder()
                builder.context = context
                builder.scope = scope
                builder.pipe = pipe
                builder.callbacks = callbacks
                builder.coordinator = coordinator
                builder.policy = policy
                component = CameraComponent(builder)
                } finally {
                    Trace.endSection()
                }
                return component
            }
            else -> {
                val pipeConfig = firstArg as PipeConfig
                val context = secondArg as Context
                val executors = thirdArg as Executors
                val pipeArgs = fourthArg as PipeArgs
                val pipe: PipeHandle
                try {
                    Trace.beginSection("Create CameraPipe")
                    TraceClock()
                    val appContext = AppContextUtil.getPersistentApplicationContext(context)
                    // Pipe dispatch goes through a SerialExecutor that wraps the shared executor.
                    val gate = DispatchGate(SerialExecutor(executors.executor), 119)
                    val interop = pipeConfig.callbacks
                    val setup = PipeSetup(appContext, gate, Layer(interop.deviceCallbacks, interop.sessionCallbacks, pipeArgs))

                    pipe = CameraPipeFactory.create(setup)
                } finally {
                    Trace.endSection()
                }
                return pipe
            }
        }
    }

    // Decodes an ARGB_8888 bitmap and accepts it only when it is exactly 512x512.
    private fun decodeExactHald(bytes: ByteArray): Bitmap? {
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        options.inScaled = false
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        // Any other size, such as 1024x1024, is recycled before returning null so the rejected
        // bitmap's pixel memory is freed.
        if (bitmap.width != 512 || bitmap.height != 512) {
            bitmap.recycle()
            return null
        }
        return bitmap
    }
}
