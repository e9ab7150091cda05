/*
 * Holds a receiver, three untyped arguments and an integer opcode, and when run casts those values
 * to the types the opcode expects and forwards them to a single call. The fields are set once in
 * the constructor and only read by run, so whoever builds an instance must pair each opcode with
 * matching argument types or run throws ClassCastException. Most opcodes hand the values straight
 * to camera, method-result, plugin, billing or media-listener calls. Opcode 7 builds and
 * initializes a named FirebaseApp and completes a task with the outcome. Opcodes 15 to 17, and
 * every unmatched value, relay a WebViewClient event to the Flutter side over a
 * BasicMessageChannel.
 */
package app.bridge

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.auth.AuthTaskRunner
import app.camera.CaptureCallbackWrapper
import app.capture.CaptureCallbackHolder
import app.errors.ErrorResultHolder
import app.firebase.FirebaseAppRegistry
import app.firebase.FirebaseConfigData
import app.firebase.FirebaseInitResult
import app.instances.InstanceManager
import app.receiver.AuthResultCallback
import app.results.ResultErrorHolder
import app.startup.FirebaseInitTask
import app.util.FloatListUtils
import app.webview.ReplyCallback
import app.webview.ResponseCallback
import app.webview.SslErrorReplyCallback
import app.webview.WebViewClientHost
import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink
import com.example.flutter_pag_plugin.FlutterPagPlugin
import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapperV2V4
import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapperV5V7
import com.facebook.appevents.iap.InAppPurchaseUtils
import com.facebook.appevents.suggestedevents.ViewOnClickListener
import com.fluttercandies.flutter_image_compress.core.ResultHandler
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.gms.internal.auth.c0_2
import com.google.android.gms.internal.firebase_auth_api.W5_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import java.util.concurrent.Executor
import org.json.JSONObject
import org.libpag.PAGFile

// Runs one of several deferred callbacks; the opcode selects which one and how the arguments are read.
class CallbackDispatcher(
    val receiver: Any?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val opcode: Int
) : Runnable {
    /**
     * No state is kept between calls, so running the same instance twice repeats the same
     * forwarded call with the same objects.
     */
    override fun run() {
        // Branches match exact values, so any opcode outside 0 through 17, negative ones included,
        // reaches the else branch and is treated as an HTTP error relay.
        when (opcode) {
            0 -> {
                // The receiver must be both a CaptureCallbackHolder and a CaptureCallbackWrapper,
                // since it is cast to each in turn, and the three arguments are passed in the
                // order onCaptureCompleted takes them.
                val holder = receiver as CaptureCallbackHolder
                val session = first as CameraCaptureSession
                val request = second as CaptureRequest
                val result = third as TotalCaptureResult
                (holder as CaptureCallbackWrapper).callback.onCaptureCompleted(session, request, result)
            }
            1 -> {
                // Same shape as opcode 0, except that the third value is a CaptureFailure and the
                // wrapped callback's onCaptureFailed is called instead.
                val holder = receiver as CaptureCallbackHolder
                val session = first as CameraCaptureSession
                val request = second as CaptureRequest
                val failure = third as CaptureFailure
                (holder as CaptureCallbackWrapper).callback.onCaptureFailed(session, request, failure)
            }
            // Here the receiver is a JSONObject rather than the object the call is made on, and
            // all four values are passed positionally to the static call.
            2 -> ViewOnClickListener.a(
                receiver as JSONObject,
                first as String,
                second as ViewOnClickListener,
                third as String
            )
            3 -> {
                // Opcodes 3 and 6 do the same thing through different holder types: the code
                // string must be non-null, the message may be null, and the third value is passed
                // uncast as error details, so any object or null is accepted.
                val holder = receiver as ErrorResultHolder
                val code = first as String
                val message = second as String?
                holder.result.error(code, message, third)
            }
            // Unlike most branches, this one calls an instance method on the receiver rather than
            // a static helper that takes the receiver as its first argument.
            4 -> (receiver as AuthTaskRunner).runTask(
                first as c0_2,
                second as Executor,
                third as AuthResultCallback
            )
            // The MethodChannel.Result itself is the receiver, and the third value goes on uncast,
            // so null or any object is allowed in that slot.
            5 -> ResultHandler.b(
                receiver as MethodChannel.Result,
                first as String,
                second as String?,
                third
            )
            6 -> {
                val holder = receiver as ResultErrorHolder
                val code = first as String
                val message = second as String?
                holder.result.error(code, message, third)
            }
            7 -> {
                // Every step runs on the thread that calls run, and that thread then blocks in
                // Tasks.await until the inner task finishes, so this opcode must not run on the
                // main thread, where Tasks.await throws IllegalStateException.
                val registry = receiver as FirebaseAppRegistry
                val config = first as FirebaseConfigData
                val name = second as String
                val source = third as TaskCompletionSource<FirebaseInitResult>
                // extraSettings is read from the registry type rather than the registry instance,
                // so entries put into it are shared by all registries.
                val settings = FirebaseAppRegistry.extraSettings
                try {
                    // Every option is copied from config as given; a failure inside build() is
                    // caught below and delivered through source.
                    val options = FirebaseOptions.Builder()
                        .setApiKey(config.apiKey)
                        .setApplicationId(config.applicationId)
                        .setDatabaseUrl(config.databaseUrl)
                        .setGcmSenderId(config.gcmSenderId)
                        .setProjectId(config.projectId)
                        .setStorageBucket(config.storageBucket)
                        .setGaTrackingId(config.gaTrackingId)
                        .build()
                    // The thread may already have a looper.
                    try { Looper.prepare() } catch (_: Exception) {}
                    // The extra setting is stored only when non-null and before initializeApp
                    // runs, so it stays stored even if initialization later throws.
                    val value = config.extraSetting
                    if (value != null) settings.put(name, value)
                    // initializeApp throws IllegalStateException when an app with this name
                    // already exists; like any other exception here, it skips the remaining steps
                    // and is reported through source.setException.
                    val app = FirebaseApp.initializeApp(registry.context, options, name)
                    // A separate inner source lets FirebaseInitTask finish on the plugin's cached
                    // thread pool while this thread waits on it; its result is then copied into
                    // the outer source.
                    val innerSource = TaskCompletionSource<FirebaseInitResult>()
                    FlutterFirebasePlugin.cachedThreadPool.execute(FirebaseInitTask(registry, app, innerSource))
                    // Tasks.await rethrows a failure of the inner task wrapped in
                    // ExecutionException, which the catch below hands to the outer source; the
                    // result itself may be null after the cast.
                    source.setResult(Tasks.await(innerSource.task) as FirebaseInitResult?)
                } catch (e: Exception) {
                    // Only Exception subclasses are caught; an Error propagates out of run and
                    // source is not completed.
                    source.setException(e)
                }
            }
            // Opcodes 8 and 9 both pass the receiver first, then a non-null code string, a
            // nullable message and an uncast third value.
            8 -> AnyThreadResult.a(
                receiver as AnyThreadResult,
                first as String,
                second as String?,
                third
            )
            9 -> AnyThreadSink.b(
                receiver as AnyThreadSink,
                first as String,
                second as String?,
                third
            )
            // Opcodes 10 and 11 differ only in the second argument, a String for 10 and a PAGFile
            // for 11; the MethodCall and MethodChannel.Result that follow are passed unchanged.
            10 -> FlutterPagPlugin.c(
                receiver as FlutterPagPlugin,
                first as String,
                second as MethodCall,
                third as MethodChannel.Result
            )
            11 -> FlutterPagPlugin.b(
                receiver as FlutterPagPlugin,
                first as PAGFile,
                second as MethodCall,
                third as MethodChannel.Result
            )
            // Opcodes 12 and 13 use the same argument shape for the two billing wrapper types; the
            // product list is cast only to List<*>, so its element type is not checked here.
            12 -> InAppPurchaseBillingClientWrapperV2V4.c(
                receiver as InAppPurchaseBillingClientWrapperV2V4,
                first as Runnable,
                second as InAppPurchaseUtils.IAPProductType,
                third as List<*>
            )
            13 -> InAppPurchaseBillingClientWrapperV5V7.b(
                receiver as InAppPurchaseBillingClientWrapperV5V7,
                first as Runnable,
                second as InAppPurchaseUtils.IAPProductType,
                third as List<*>
            )
            14 -> MediaSourceEventListener.EventDispatcher.d(
                receiver as MediaSourceEventListener.EventDispatcher,
                first as MediaSourceEventListener,
                second as MediaSource.MediaPeriodId,
                third as MediaLoadData
            )
            15 -> {
                // The four WebViewClient branches share one pattern: check that the host is
                // registered, then send the host followed by the event's three values on a channel
                // named after the callback.
                val host = receiver as WebViewClientHost
                val view = first as WebView
                val message = second as Message
                val resendMessage = third as Message
                // api.registrar supplies both pieces this branch needs: its second component is
                // the InstanceManager checked below, and its first is the BinaryMessenger used to
                // send.
                val api = host.api
                // The callback is created before the check but is only used when a message is
                // actually sent.
                val callback = ResponseCallback(2)
                val serviceHolder = api.registrar
                // When the InstanceManager does not hold the host, nothing is sent, and W5_2.z
                // receives the missing-instance-error code, a message naming onFormResubmission
                // and empty details.
                if (!(serviceHolder.second as InstanceManager).containsInstance(host)) {
                    W5_2.z(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val binaryMessenger = serviceHolder.first as BinaryMessenger
                    val codec = serviceHolder.messageCodec
                    // A new BasicMessageChannel is built for each event with the registrar's
                    // codec, so every value in the list must be encodable by that codec; the reply
                    // goes to a ReplyCallback wrapping the callback made above.
                    BasicMessageChannel(
                        binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                        codec
                    ).send(FloatListUtils.listOf(host, view, message, resendMessage), ReplyCallback(callback, 29))
                }
            }
            16 -> {
                val host = receiver as WebViewClientHost
                val view = first as WebView
                val handler = second as SslErrorHandler
                val sslError = third as SslError
                val api = host.api
                val callback = ResponseCallback(2)
                val serviceHolder = api.registrar
                // Same registration check as opcode 15; on failure the message names
                // onReceivedSslError, and the handler and error are not sent.
                if (!(serviceHolder.second as InstanceManager).containsInstance(host)) {
                    W5_2.z(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val binaryMessenger = serviceHolder.first as BinaryMessenger
                    val codec = serviceHolder.messageCodec
                    // Unlike the other three relays, the reply here is handled by
                    // SslErrorReplyCallback rather than ReplyCallback.
                    BasicMessageChannel(
                        binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                        codec
                    ).send(FloatListUtils.listOf(host, view, handler, sslError), SslErrorReplyCallback(callback, 0))
                }
            }
            17 -> {
                val host = receiver as WebViewClientHost
                val view = first as WebView
                val request = second as WebResourceRequest
                val error = third as WebResourceError
                val api = host.api
                val callback = ResponseCallback(2)
                val serviceHolder = api.registrar
                // Same registration check; on failure the message names onReceivedRequestError, so
                // logs show which relay dropped the event.
                if (!(serviceHolder.second as InstanceManager).containsInstance(host)) {
                    W5_2.z(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val binaryMessenger = serviceHolder.first as BinaryMessenger
                    val codec = serviceHolder.messageCodec
                    BasicMessageChannel(
                        binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                        codec
                    ).send(FloatListUtils.listOf(host, view, request, error), ReplyCallback(callback, 26))
                }
            }
            else -> {
                // Reached by opcode 18 and by every other unmatched value; the third argument must
                // be a WebResourceResponse, so a stray opcode carrying other arguments fails at
                // this cast.
                val host = receiver as WebViewClientHost
                val view = first as WebView
                val request = second as WebResourceRequest
                val response = third as WebResourceResponse
                val api = host.api
                val callback = ResponseCallback(2)
                val serviceHolder = api.registrar
                if (!(serviceHolder.second as InstanceManager).containsInstance(host)) {
                    W5_2.z(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val binaryMessenger = serviceHolder.first as BinaryMessenger
                    val codec = serviceHolder.messageCodec
                    // As in every relay, the list order is the host first, then the view, request
                    // and response of the event.
                    BasicMessageChannel(
                        binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                        codec
                    ).send(FloatListUtils.listOf(host, view, request, response), ReplyCallback(callback, 19))
                }
            }
        }
    }
}
