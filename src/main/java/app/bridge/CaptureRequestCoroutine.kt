/*
 * Builds a capture request with auto-exposure, autofocus and auto-white-balance modes from an
 * AutoModeController's settings and submits it, but only while the request id still equals the
 * controller's generation, so a newer request turns older ones into no-ops. Settings are read
 * under the controller's lock and checked against the camera metadata's supported mode lists. The
 * request is sent through the requestor, and its completion callback gets a snapshot of the
 * pending results. A missing requestor, or a submit that throws, passes an exception to failAll
 * instead.
 */
package app.bridge

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.CameraControl.OperationCanceledException
import kotlin.jvm.internal.Ref
import support.CameraModes

class Coroutine(
    val controller: AutoModeController,
    val requestId: Ref.LongRef
) {
    suspend fun invokeSuspend() {
        val state = this.controller
        val id = this.requestId.element
        val requestor = state.requestor
        if (requestor == null) {
            state.failAll(OperationCanceledException("Camera is not active."))
            return
        }
        val isCurrent: Boolean
        synchronized(state.lock) {
            if (id != state.generation) {
                isCurrent = false
            } else {
                isCurrent = true
            }
        }
        // Only the latest request applies its modes.
        if (isCurrent) {
            val flashMode: Int
            val afPreference: Int
            val torchOn: Boolean
            val aeModeOverride: Int?
            val afModeOverride: Int?
            synchronized(state.lock) {
                flashMode = state.flashMode
                afPreference = state.afPreference
                torchOn = state.torchOn
                aeModeOverride = state.aeModeOverride
                afModeOverride = state.afModeOverride
            }
            val aeMode: Int = state.resolveAeMode(flashMode, torchOn, aeModeOverride)
            // An override wins; otherwise preference 3 gives mode 3, and every other preference,
            // such as 1, gives 4.
            val afMode: Int = afModeOverride ?: when (afPreference) {
                1 -> 4
                3 -> 3
                else -> 4
            }
            val aeValue = CameraModes.aeModeFor(state.camera.metadata, aeMode)
            val afMetadata = state.camera.metadata
            // The requested mode is used if the metadata lists it, else 4 if listed, else 1 if
            // listed, else 0; for example, requested 3 with a supported list of [0, 1] yields 1.
            val afValue = if (CameraModes.afModes(afMetadata).contains(afMode)) {
                afMode
            } else if (!CameraModes.afModes(afMetadata).contains(4)) {
                if (CameraModes.afModes(afMetadata).contains(1)) 1 else 0
            } else {
                4
            }
            val awbMetadata = state.camera.metadata
            // AWB is 1 when the metadata lists mode 1, otherwise 0.
            val awbValue = if (!CameraModes.awbModes(awbMetadata).contains(1) && !CameraModes.awbModes(awbMetadata).contains(1)) 0 else 1
            val captureConfig = mapOf(
                CaptureRequest.CONTROL_AE_MODE to aeValue,
                CaptureRequest.CONTROL_AF_MODE to afValue,
                CaptureRequest.CONTROL_AWB_MODE to awbValue
            )

            try {
                val configureCodec = requestor.submit(
                    captureConfig,
                    SubmitMode.DEFAULT,
                    RequestTag.DEFAULT_TAG
                )
                // The pending list is copied under the lock so the callback works on a fixed
                // snapshot.
                val pending = synchronized(state.lock) {
                    state.pendingResults.toList()
                }
                configureCodec.invokeOnCompletion(CompletionCallback(0, pending, state))
            } catch (e: Exception) {
                state.failAll(e)
            }
        }
    }
}
