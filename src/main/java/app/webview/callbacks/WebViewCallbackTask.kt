/*
 * Holds a deferred call and its arguments so that Runnable.run can perform the call later, for
 * example on another thread. type picks the branch and sets how receiver, text, first, second and
 * third are cast, so each constructor must store values of the types that branch expects. Types 3
 * and 4 forward WebViewClient login and HTTP auth requests to Flutter over a BasicMessageChannel,
 * but only while the host is still registered in the instance manager. Types 0, 1 and 2 pass their
 * values to static helpers on other classes.
 */
package app.webview.callbacks

import webview.InstanceManager
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import app.support.ResultHandlers.ServiceHolder
import com.cloudwebrtc.webrtc.MethodCallHandlerImpl
import com.facebook.internal.security.OidcSecurityUtil
import com.mivono.user.gc_streaming.MainActivity
import com.google.android.gms.internal.firebase_auth_api.W5_2
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodChannel
import java.net.URL
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import webviewapi.ReplyCallback
import webviewapi.ResponseCallback
import webviewapi.WebViewClientApi
import webviewapi.WebViewClientHost
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack
import collections.FloatListUtils

class WebViewCallbackTask :
    Runnable {
    /**
     * Values 0 to 3 each select their own branch in run; 4 and any other value run the else
     * branch.
     */
    val type: Int
    val receiver: Any?
    val text: String?
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(
        handler: MethodCallHandlerImpl?,
        text: String?,
        peerId: String?,
        track: VideoTrack?,
        trackId: String?
    ) {
        // Type 2 sends these five values to MethodCallHandlerImpl.a, with text placed before
        // peerId.
        this.type = 2
        this.receiver = handler
        this.text = text
        this.first = peerId
        this.second = track
        this.third = trackId
    }

    /**
     * Argument order differs from the field order: first comes before text. The
     * casts in run() for the chosen type must match what is passed here, or run() throws
     * ClassCastException.
     */
    constructor(receiver: Any?, first: Any?, text: String?, second: Any?, third: Any?, type: Int) {
        this.type = type
        this.receiver = receiver
        this.first = first
        this.text = text
        this.second = second
        this.third = third
    }

    /**
     * type 4 reaches the else branch of run(). hostValue becomes text and realm third.
     */
    constructor(host: WebViewClientHost?, webView: WebView?, authHandler: HttpAuthHandler?, hostValue: String?, realm: String?) {
        this.type = 4
        this.receiver = host
        this.first = webView
        this.second = authHandler
        this.text = hostValue
        this.third = realm
    }

    override fun run() {
        when (type) {
            0 -> {
                // The values pass through unchanged; the casts are to nullable types, so null
                // values reach the call as null.
                OidcSecurityUtil.a(
                    receiver as URL?,
                    first as Ref.ObjectRef<String?>?,
                    text,
                    second as ReentrantLock?,
                    third as Condition?
                )
            }

            1 -> {
                // The lists and the activity are cast to non-null types, so a null receiver, first
                // or second throws here before runConcat is called.
                val videos: List<Any> = receiver as List<Any>
                val audios: List<Any> = first as List<Any>
                val activity: MainActivity = second as MainActivity
                val result: MethodChannel.Result? = third as MethodChannel.Result?
                MainActivity.runConcat(videos, audios, text, activity, result)
            }

            2 -> {
                val handler: MethodCallHandlerImpl? = receiver as MethodCallHandlerImpl?
                val peerId: String? = first as String?
                val track: MediaStreamTrack? = second as MediaStreamTrack?
                val trackId: String? = third as String?
                MethodCallHandlerImpl.a(handler, text, peerId, track, trackId)
            }

            3 -> {
                val host = receiver as WebViewClientHost
                val webView = first as WebView
                // In this branch text holds the realm and must be non-null, third holds the args
                // string, and account may be null.
                val account = second as String?
                val args = third as String
                val api: WebViewClientApi = host.api
                val responseCallback = ResponseCallback(2)
                val realm: String = text!!

                val registrar: ServiceHolder = api.holder
                // When the host is missing from the instance manager, nothing is sent and W5_2.z
                // is called with the error code and message instead.
                if (!(registrar.instanceManager as InstanceManager).containsInstance(host)) {
                    W5_2.z(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val binaryMessenger = registrar.binaryMessenger as BinaryMessenger
                    val codec: MessageCodec<Any?> = registrar.getCodec()
                    // The handler on the Dart side must be registered under this exact channel
                    // name to receive the message.
                    val channelName: String =
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest"
                    val basicMessageChannel: BasicMessageChannel<Any?> =
                        BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
                    // The values given to wrap are positional: host, webView, realm, account, args
                    // must stay in the order the receiving side reads them.
                    basicMessageChannel.send(
                        FloatListUtils.wrap(host, webView, realm, account, args),
                        ReplyCallback(responseCallback, 21)
                    )
                }
            }

            else -> {
                val host = receiver as WebViewClientHost
                val webView = first as WebView
                // The generic fields carry different meanings here: text is the host value and
                // third is the realm, as the auth constructor stores them.
                val authHandler = second as HttpAuthHandler
                val realm = third as String
                val api: WebViewClientApi = host.api
                val responseCallback = ResponseCallback(2)
                // text!! throws NullPointerException if the task was built with a null host value.
                val hostValue: String = text!!

                val registrar: ServiceHolder = api.holder
                if (!(registrar.instanceManager as InstanceManager).containsInstance(host)) {
                    W5_2.z(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val binaryMessenger = registrar.binaryMessenger as BinaryMessenger
                    val codec: MessageCodec<Any?> = registrar.getCodec()
                    val channelName: String =
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest"
                    val basicMessageChannel: BasicMessageChannel<Any?> =
                        BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
                    // This payload order, host, webView, authHandler, hostValue, realm, differs
                    // from the login branch and is also positional.
                    basicMessageChannel.send(
                        FloatListUtils.wrap(host, webView, authHandler, hostValue, realm),
                        ReplyCallback(responseCallback, 28)
                    )
                }
            }
        }
    }
}
