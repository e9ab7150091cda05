/*
 * Routes Dart's method calls on one channel to the noise, capture, echo, route and monitor
 * helpers, and pushes their events back on a second channel. Attaching builds the audio device
 * module and a capture switcher that reads both that module and the shared single-thread executor
 * through lambdas. Capture transitions, pack downloads and module release all run in turn on that
 * one executor, and replies made there are posted back to the main thread. The monitors and the
 * keep-alive player are built on their first start and then reused, so later starts only rewrite
 * the fields they read.
 */
package com.weldelix.zalrelin_cloud.rtc

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The RTC audio plug-in: hands Dart's calls on channel [CHANNEL] to noise suppression, capture
 * switching, echo tuning, the route policy and the audio monitors; their events go to [EVENTS]
 * as maps with an "event" key ("ns", "mic", "otherApp").
 */
class ZalrelinClientPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Replies and events made off the main thread are posted through this handler before they
     * reach Flutter.
     */
    private val main = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var channel: MethodChannel? = null
    private var events: EventChannel? = null
    /**
     * Null while Dart is not listening, and send then drops the event.
     */
    @Volatile private var sink: EventChannel.EventSink? = null
    private var adm: JavaAudioDeviceModule? = null
    private var switcher: GxCaptureSwitcher? = null
    private var micMonitor: GxMicMonitor? = null
    private var otherAppMonitor: GxOtherAppAudioMonitor? = null
    private var keepAlive: GxKeepAlivePlayer? = null
    /**
     * Read through lambdas by the keep-alive player and the other-app monitor, which are built
     * once; a later otherAppMonitorStart changes their behaviour by rewriting these fields, not by
     * rebuilding them.
     */
    @Volatile private var keepAliveUsage: Int = AudioAttributes.USAGE_MEDIA
    @Volatile private var otherAppAction: OtherAppAudioPolicy.Action = OtherAppAudioPolicy.Action.NONE

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val ctx = binding.applicationContext
        context = ctx
        adm = JavaAudioDeviceModule.builder(ctx).createAudioDeviceModule()
        // Lambdas let the switcher see the module as it is at each call, and audioExecutor, being
        // lazy, is only created when first read.
        switcher = GxCaptureSwitcher({ adm }, { audioExecutor })
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
        events = EventChannel(binding.binaryMessenger, EVENTS).also { it.setStreamHandler(this) }
        GxNoiseProcessor.eventSink = { send("ns", it) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        GxNoiseProcessor.eventSink = null
        micMonitor?.dispose()
        otherAppMonitor?.dispose()
        keepAlive?.setActive(false)
        switcher?.reset()
        // Queued behind any transition or download already on the single executor thread, so the
        // module is released only after that earlier work has run.
        adm?.let { a -> audioExecutor.execute { a.release() } }
        micMonitor = null; otherAppMonitor = null; keepAlive = null; context = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    /** Events reach Dart on the main thread. */
    private fun send(event: String, payload: Map<String, Any?>) {
        // The payload is copied so that adding the key leaves the caller's map alone; for example,
        // send("mic", {"active": true}) delivers {"active": true, "event": "mic"}.
        main.post { sink?.success(HashMap<String, Any?>(payload).apply { put("event", event) }) }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as? Map<String, Any?> ?: emptyMap()
        val ctx = context
        when (call.method) {
            "nsConfigure" -> result.success(GxNoiseProcessor.configure(ctx, FlutterWebRTCPlugin.sharedSingleton, args))
            "nsStats" -> result.success(GxNoiseProcessor.stats())
            "nsDeviceFacts" -> result.success(GxNoiseProcessor.deviceFacts(ctx))
            "nsBenchmark" -> GxNoiseProcessor.benchmark(ctx, (args["budgetUs"] as? Number)?.toInt() ?: 3000) {
                main.post { result.success(it) }
            }
            "nsRoutes" -> { GxNoiseProcessor.onRoutes(args); result.success(null) }
            "nsChatroom" -> { GxNoiseProcessor.onChatroom(args["engaged"] == true); result.success(null) }
            "nsMusic" -> { GxNoiseProcessor.onMusic(args["active"] == true); result.success(null) }
            "nsAttachExternal" -> result.success(GxNoiseProcessor.attachExternalEngine((args["ptr"] as? Number)?.toLong() ?: 0L))
            // The download runs off the main thread; the reply is GxNsPack's status token.
            "nsPack" -> audioExecutor.execute {
                // Any throwable, including one from a null context, becomes an "error: …" string,
                // so Dart gets a success reply either way.
                val status = try {
                    GxNsPack.ensure(ctx!!, args["source"] as? String ?: "auto",
                        args["download"] as? String ?: "unmeteredIdle", args["url"] as? String)
                } catch (e: Throwable) {
                    "error: $e"
                }
                main.post { result.success(status) }
            }
            // A transition runs on the audio executor; the reply follows once it has run.
            "captureApply", "captureReset" -> {
                val s = switcher!!
                if (call.method == "captureReset") s.reset() else s.apply(OtherAppAudioPolicy.Action.parse(args["action"] as? String))
                // This empty task can only start after everything the switcher queued earlier, so
                // it acts as a barrier before the reply.
                audioExecutor.execute { main.post { result.success(null) } }
            }
            "captureSetUserMute" -> result.success(switcher!!.setUserMute(args["muted"] == true))
            "echoTuning" -> result.success(GxMediaEchoTuning.apply(adm!!, args, ::onTextResult))
            "routePolicy" -> result.success(routePolicy(args))
            "micMonitorStart" -> {
                // The plug-in does not know the capture's session, so every active recording counts.
                val monitor = micMonitor ?: GxMicMonitor(ctx!!, { -1 }) { send("mic", it) }
                // Stored so that a second start reuses this monitor and micMonitorStop can stop
                // it.
                micMonitor = monitor
                monitor.start()
                result.success(null)
            }
            "micMonitorStop" -> { micMonitor?.stop(); result.success(null) }
            "otherAppMonitorStart" -> {
                // Defaults to USAGE_MEDIA when absent.
                keepAliveUsage = (args["keepAliveUsage"] as? Number)?.toInt() ?: AudioAttributes.USAGE_MEDIA
                val player = keepAlive ?: GxKeepAlivePlayer(
                    { keepAliveUsage }, { false })
                keepAlive = player
                // While foreign audio plays, the capture takes the requested action.
                otherAppAction = OtherAppAudioPolicy.Action.parse(args["action"] as? String)
                // At each change, the switcher gets otherAppAction as read at that moment, or NONE
                // once foreign audio stops; the player's own players are handed to the monitor.
                val monitor = otherAppMonitor ?: GxOtherAppAudioMonitor(ctx!!, player::ownPlayers, { send("otherApp", it) }) { playing ->
                    switcher?.apply(if (playing) otherAppAction else OtherAppAudioPolicy.Action.NONE)
                }
                otherAppMonitor = monitor
                // Only a literal true turns the keep-alive on; any other value or a missing key
                // turns it off.
                player.setActive(args["keepAlive"] == true)
                monitor.start()
                result.success(null)
            }
            "otherAppMonitorStop" -> {
                // Stopping keeps both instances, so the next start reuses them.
                otherAppMonitor?.stop()
                keepAlive?.setActive(false)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** The route policy's decisions for the given route state. */
    private fun routePolicy(args: Map<String, Any?>): Map<String, Any?> {
        val route = args["route"] as? String
        val current = args["current"] as? String ?: AudioRoutePolicy.UNKNOWN
        @Suppress("UNCHECKED_CAST")
        val available = args["available"] as? List<String> ?: emptyList()
        // A missing current defaults to UNKNOWN; each outputTypes element is cast to Number.
        val outputs = (args["outputTypes"] as? List<*>)?.map { (it as Number).toInt() } ?: emptyList()
        return mapOf(
            "order" to AudioRoutePolicy.explicitOrder(route),
            "applied" to AudioRoutePolicy.selectionApplied(route, current, args["routingHandled"] == true),
            "current" to AudioRoutePolicy.consistentCurrent(current, available, args["fallback"] as? String ?: AudioRoutePolicy.SPEAKER),
            "mode" to AudioRoutePolicy.chatroomMode(args["chatroom"] == true, args["micActive"] == true,
                args["bluetoothHeadset"] == true, (args["baseMode"] as? Number)?.toInt() ?: AudioRoutePolicy.MODE_NORMAL),
            "mediaRoute" to AudioRoutePolicy.mediaRouteOf(outputs),
        )
    }

    companion object {
        const val CHANNEL = "zalrelin_cloud"
        const val EVENTS = "zalrelin_cloud/events"

        /** One thread for capture transitions and pack downloads. */
        val audioExecutor: ExecutorService by lazy { initialValue() }

        /**
         * The single worker thread is named so that it can be told apart from others.
         */
        fun initialValue(): ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "ZalrelinAudio") }

        /** Hands echo tuning's field trials to WebRTC. */
        fun onTextResult(trials: String) = PeerConnectionFactory.initializeFieldTrials(trials)
    }
}
