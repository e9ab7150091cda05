/*
 * Holds many deferred actions in one class. invoke switches on kind and casts target and argument
 * to the types that branch expects, so a kind paired with the wrong objects fails with a
 * ClassCastException. Kind 0 builds the decoder and audio player for a view if they are missing,
 * starts their threads and posts the start to the render thread. Kinds 2 to 10 hand credential
 * results and errors to a controller's executor. Other kinds read shared preferences, forward an
 * effect event, build a DataStore file path or check a stored timestamp. Kinds 11 and 13 and the
 * fallback return a value; the other branches return Unit.
 */
package zalrelin.player

import android.content.Context
import android.view.View
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import app.effects.EffectEvent
import com.google.android.gms.internal.auth.c0_2
import credentials.CredentialResponse
import datastore.PreferencesSpec
import dispatch.DispatchTask
import events.EventRelay
import intents.IntentController
import intents.IntentErrorTask
import java.io.File
import keys.TimestampKey
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import listeners.EffectListener
import posting.PostedTask
import scheduling.TimeoutCheck
import signin.SignInController
import signin.SignInErrorTask
import store.TimestampStore

/**
 * Deferred actions selected by [kind], working on [target] and [argument].
 */
class CallbackTask(val kind: Int, val target: Any?, val argument: Any?) : Lambda<Any>(0), () -> Any {

    /**
     * This constructor always uses kind 1, the branch that invokes the callback.
     */
    constructor(callback: (Any?) -> Unit, result: Ref.ObjectRef<Any?>) :
        this(1, callback, result)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                // Starts the view's player on the given file unless it is already running.
                val fileContainer = argument as c0_2
                val view = target as VapView
                // A view that is not visible gets no start at all, and nothing is reported.
                if (view.visibility == View.VISIBLE) {
                    val player = view.player
                    // A start counts as running if a start is already in progress or the decoder
                    // reports running, so two quick calls cannot start twice.
                    val running = if (!player.isStartRunning) {
                        val decoder: Decoder? = player.videoDecoder
                        decoder != null && decoder.isRunning
                    } else {
                        true
                    }
                    if (!running) {
                        view.lastFileContainer = fileContainer
                        // The flag is set before the threads are created, so a concurrent request
                        // is refused meanwhile. AnimationPlayer.startPlay clears it once the
                        // decoder takes over.
                        player.isStartRunning = true
                        // The decoder and the audio player are built once and then reused; they
                        // copy playLoop only when they are created.
                        if (player.videoDecoder == null) {
                            val decoder = VideoDecoder(player)
                            decoder.playLoop = player.playLoop
                            val fps = player.fps
                            val timer = decoder.frameTimer
                            if (fps > 0) {
                                // The frame interval is in microseconds. For example, fps 30 gives
                                // 1000000 / 30 = 33333. With fps 0 or below, the timer keeps its
                                // default and there is no division by zero.
                                timer.intervalUs = 1000000L / fps
                            }
                            player.videoDecoder = decoder
                        }
                        if (player.audioPlayer == null) {
                            val audio = AudioPlayer(player)
                            audio.playLoop = player.playLoop
                            player.audioPlayer = audio
                        }
                        val decoder = player.videoDecoder
                        if (decoder != null) {
                            // Both threads are required. The || stops after a failed render
                            // thread, so the decode thread is not attempted. On failure the start
                            // flag is cleared and the failure is reported before the release.
                            if (!Decoder.createThread(decoder.renderThread, "anim_render_thread") ||
                                !Decoder.createThread(decoder.decodeThread, "anim_decode_thread")
                            ) {
                                player.isStartRunning = false
                                player.videoDecoder?.onFailed(10003, "0x3 thread create fail")
                                player.videoDecoder?.release()
                                return Unit
                            }
                        }
                        player.videoDecoder?.let {
                            // The rest of the start is posted to the render thread instead of
                            // running on the calling thread.
                            it.renderThread.handler?.post(PostedTask(1, player, fileContainer))
                        }
                    }
                }
                return Unit
            }
            1 -> {
                (target as (Any?) -> Unit).invoke((argument as Ref.ObjectRef<*>).element)
                return Unit
            }
            2 -> {
                val controller = target as SignInController
                // Kinds 2 to 10 do no work themselves; they wrap the argument in a task and run it
                // on the controller's executor.
                controller.executor.execute(DispatchTask(5, controller, argument as CredentialResponse))
                return Unit
            }
            3 -> {
                val controller = target as SignInController
                controller.executor.execute(DispatchTask(6, controller, argument as Ref.ObjectRef<*>))
                return Unit
            }
            4 -> {
                val controller = target as SignInController
                controller.executor.execute(SignInErrorTask(controller, argument as GetCredentialException, 1))
                return Unit
            }
            5 -> {
                val controller = target as SignInController
                controller.executor.execute(DispatchTask(7, controller, argument as GetCredentialUnknownException))
                return Unit
            }
            6 -> {
                val controller = target as IntentController
                controller.executor.execute(DispatchTask(13, controller, argument as CredentialResponse))
                return Unit
            }
            7 -> {
                val controller = target as IntentController
                controller.executor.execute(DispatchTask(14, controller, argument as Ref.ObjectRef<*>))
                return Unit
            }
            8 -> {
                val controller = target as IntentController
                controller.executor.execute(IntentErrorTask(controller, argument as GetCredentialException, 1))
                return Unit
            }
            9 -> {
                val controller = target as IntentController
                controller.executor.execute(DispatchTask(15, controller, argument as GetCredentialUnknownException))
                return Unit
            }
            10 -> {
                val controller = target as IntentController
                controller.executor.execute(DispatchTask(16, controller, argument as GetCredentialUnsupportedException))
                return Unit
            }
            11 -> {
                // Returns the SharedPreferences of that name in private mode.
                return (target as Context).getSharedPreferences(argument as String, Context.MODE_PRIVATE)
            }
            12 -> {
                ((target as EventRelay).listener as EffectListener).onEvent(argument as EffectEvent)
                return Unit
            }
            13 -> {
                // Preferences DataStore file for the given name.
                val context = target as Context
                val name = (argument as PreferencesSpec).name
                // For example, the name settings gives filesDir/datastore/settings.preferences_pb
                // under the application context.
                val fileName = name + ".preferences_pb"
                return File(context.applicationContext.filesDir, "datastore/$fileName")
            }
            else -> {
                // Any kind not matched above lands here, including negative ones.
                val check = target as TimeoutCheck
                // A null from the store fails the cast to Number and throws.
                val stored = (check.state.store as TimestampStore).get(argument as TimestampKey) as Number
                // True only when the stored time is more than 100 units past now(): with now 5000,
                // a stored 5101 is true and 5100 is false.
                return stored.toLong() > check.state.now() + 100L
            }
        }
    }
}
