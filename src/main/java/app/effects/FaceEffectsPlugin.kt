/*
 * Bridges a Flutter method channel to a native face-effects camera pipeline. onMethodCall reads
 * each call's arguments and either answers at once or hands the work to a two-thread executor,
 * which posts the answer back to the main thread. Most calls need the Session that start creates,
 * and start runs behind one shared preload future. stopStream tears that session down, and it also
 * runs when the activity or engine detaches. Look changes go through buildLook, which merges the
 * base look with the session's adjustments, LUT and overlay and stores the result in the
 * renderer's pendingResult.
 */
package app.effects

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import analytics.LookCallback
import app.bridge.DispatchRunnable
import app.effects.pack.FaceModelManager
import app.effects.pack.FailedResult
import app.effects.pack.PackDownloading
import app.effects.pack.PackNotInstalled
import app.effects.pack.PackReady
import app.effects.pack.PackStatus
import app.effects.EffectFactory
import app.receiver.ActionReceiver
import app.render.ApplyError
import app.render.ApplyResult
import app.render.ApplySuccess
import app.render.BuiltinLookSource
import app.render.ByteArrayLook
import app.render.CameraLens
import app.render.EffectLicense
import app.render.EffectPresets
import app.render.FileLook
import app.render.FlagHolder
import app.render.GfxPresetHelpers
import app.render.LandmarkResult
import app.render.Look
import app.render.LookRepository
import app.render.RegionParams
import app.render.ReshapeParams
import app.render.TextSlot
import app.render.ToneParams
import app.render.UrlLookSource
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Flutter side of the face-effects camera: dispatches the method channel, keeps the running
 * [Session] and moves expensive work (engine preload, look resolution) onto a worker pool.
 */
class FaceEffectsPlugin : FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {

    /**
     * Created in onAttachedToEngine; packListener and the method handler both depend on it being
     * set first.
     */
    lateinit var channel: MethodChannel
    lateinit var appContext: Context
    lateinit var textureRegistry: TextureRegistry
    /**
     * Non-null only while attached to an activity; when it is null, requestCameraPermission and
     * start answer E_NO_ACTIVITY.
     */
    var activity: Activity? = null
    var activityBinding: ActivityPluginBinding? = null
    /**
     * Non-null while a stream is running; stopStream clears it before teardown, so later calls
     * that need it answer E_NOT_STARTED.
     */
    var session: Session? = null
    /**
     * Holds the Result of a permission request until onRequestPermissionsResult answers it and
     * sets this back to null.
     */
    var pendingPermissionResult: MethodChannel.Result? = null
    /**
     * Set once by startPreload; stopStream does not clear it, so a start after a stop reuses the
     * finished preload.
     */
    var startFuture: Future<*>? = null
    var autoResolution = false
    /**
     * stopStream unregisters it from the application context and clears it.
     */
    var receiver: ActionReceiver? = null
    // The stream sink EngineStarter hands a new renderer; the WebRTC capturer itself attaches later
    // through the session's holder, so nothing sets one before start.
    var streamSink: FrameSource? = null
    // main-handler used to dispatch the marshalled Result back to the Flutter (UI) thread.
    val mainHandler = Handler(Looper.getMainLooper())
    // Worker pool for work kept off the UI thread.
    val executor: ExecutorService = Executors.newFixedThreadPool(2) { runnable -> Thread(runnable) }
    /**
     * These three keep their defaults until start overwrites them from its arguments.
     */
    var performanceMode: LandmarkResult = LandmarkResult.QUALITY
    var faceExposure = true
    var streaming = true
    // Forwards model-package status changes to Dart.
    val packListener: (PackStatus) -> Unit = { status ->
        mainHandler.post { channel.invokeMethod("packStatus", packStatusMap(status)) }
    }

    /**
     * Checked against the application context, so the answer does not depend on an activity being
     * attached.
     */
    fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** Run [block] on the worker and marshal its value or failure back to the UI thread (Flutter requirement). */
    fun runAsync(result: MethodChannel.Result, block: () -> Any?) {
        // Every Result is answered on the main thread, whether with the value (which may be null)
        // or with the failure: a CallException with its own code, anything else as E_INTERNAL
        // (DispatchRunnable kind 10).
        executor.execute(DispatchRunnable(block, this, result, 10))
    }

    /**
     * Startup preparation shared by [preload] and [start]: reuses a single in-flight future so it
     * only runs once.
     */
    fun startPreload(): Future<*> {
        // The same future is returned on every later call, even once it has completed, so
        // the camera warm-up (StartupTask 0) and the render session build (ServiceCallable 0) are
        // triggered at most once per plugin instance.
        startFuture?.let { return it }
        // The warm-up is posted to the main thread, while the session build runs on the worker
        // pool; the returned future covers only the worker part.
        mainHandler.post(StartupTask(this, 0))
        val future = executor.submit(ServiceCallable(this, 0))
        // Cached before returning, so a later preload or start waits on this same future instead
        // of submitting another one.
        startFuture = future
        return future
    }

    /**
     * Rebuild the effective look from the session's base look, hand it to the renderer and return
     * the warnings added by this rebuild.
     */
    fun currentLookResult(session: Session): List<String> {
        // With no base look yet, nothing goes to the renderer and the caller gets a single
        // explanatory warning.
        val base = session.look
            ?: return listOf("no look applied yet \u2014 call setBuiltinLook / applyLook first")
        val applied = buildLook(session, base)
        // The renderer gets the merged look, not the base look, so adjustments take effect without
        // changing session.look.
        session.renderer.pendingResult.set(applied)
        // buildLook appends the base warnings after the new ones, so dropping that many from the
        // end leaves only this rebuild's warnings. For example, 2 new and 3 base warnings give 5,
        // and dropLast(3) returns the 2 new ones.
        return applied.warnings.dropLast(base.warnings.size)
    }

    /**
     * Copy [base] and apply the session's tone / region / reshape adjustments clamped to the
     * schema's ranges, then the session's LUT and overlay look on top.
     */
    fun buildLook(session: Session, base: Look): Look {
        // The three maps are copied under the session lock that setAdjustments and
        // clearAdjustments also hold, so the loops below see one consistent snapshot while Dart
        // keeps editing.
        val (toneValues, regionValues, reshapeValues) = synchronized(session) {
            Triple(HashMap(session.toneValues), HashMap(session.regionValues), HashMap(session.reshapeValues))
        }
        // These single fields are read once into locals, so the whole build uses one value each
        // even if another thread replaces them meanwhile.
        val lipTint = session.lipTintColor
        val blush = session.blushColor
        val lutBitmap = session.lutBitmap
        val lutName = session.lutName
        val overlay = session.overlay
        // The schema supplies the allowed range for each key; it is fetched on every build.
        val schema = Look.schema(appContext)
        val warnings = ArrayList<String>()

        val t = base.tone
        // A fresh ToneParams copied field by field from the base, so the base look is never
        // changed, and any key the session did not set keeps its base value.
        val tone = ToneParams(
            t.smoothness, t.brightness, t.redness, t.whiten, t.vibrance, t.temp, t.tint,
            t.sharpen, t.temporal, t.lutIntensity, t.globalTone, t.blemish, t.meshMask,
            t.wrinkle, t.eyeBag, t.browContrast, t.clarity, t.foundation, t.catchLight,
            t.eyeColor, t.bgDenoise, t.spotRemove, t.detailSmooth
        )
        for ((key, raw) in toneValues) {
            val range = EffectPresets.findParam(key, schema.toneParams)
            // A key missing from the schema gives a warning and is skipped, so the rest of the
            // adjustments still apply.
            if (range == null) {
                warnings.add("unknown tone parameter '$key'")
                continue
            }
            // The clamp uses the schema's range converted to Float. With a range of 0..1, a raw
            // 1.4 becomes 1.0 and a raw -0.2 becomes 0.0.
            val value = raw.coerceIn(range.min.toFloat(), range.max.toFloat())
            // A key that is in the schema but missing from this list gets a warning and changes
            // nothing.
            when (key) {
                "foundation" -> tone.foundation = value
                "lutIntensity" -> tone.lutIntensity = value
                "smoothness" -> tone.smoothness = value
                "eyeColor" -> tone.eyeColor = value
                "temporal" -> tone.temporal = value
                "eyeBag" -> tone.eyeBag = value
                "globalTone" -> tone.globalTone = value
                "whiten" -> tone.whiten = value
                "catchLight" -> tone.catchLight = value
                "meshMask" -> tone.meshMask = value
                "browContrast" -> tone.browContrast = value
                "blemish" -> tone.blemish = value
                "temp" -> tone.temp = value
                "tint" -> tone.tint = value
                "detailSmooth" -> tone.detailSmooth = value
                "brightness" -> tone.brightness = value
                "spotRemove" -> tone.spotRemove = value
                "clarity" -> tone.clarity = value
                "redness" -> tone.redness = value
                "vibrance" -> tone.vibrance = value
                "bgDenoise" -> tone.bgDenoise = value
                "wrinkle" -> tone.wrinkle = value
                "sharpen" -> tone.sharpen = value
                else -> warnings.add("tone parameter '$key' has no engine field")
            }
        }

        val r = base.region
        // Copied the same way as the tone parameters, so the base region values stay untouched.
        val region = RegionParams(
            r.teeth, r.lipTint, r.blush, r.underEye, r.eyeBright,
            r.lipTintRed, r.lipTintGreen, r.lipTintBlue, r.blushRed, r.blushGreen, r.blushBlue
        )
        for ((key, raw) in regionValues) {
            val range = EffectPresets.findParam(key, schema.regionParams)
            if (range == null) {
                warnings.add("unknown region parameter '$key'")
                continue
            }
            val value = raw.coerceIn(range.min.toFloat(), range.max.toFloat())
            // Only these five region keys can be set through the map; the colour channels come
            // from the colour arrays below.
            when (key) {
                "underEye" -> region.underEye = value
                "eyeBright" -> region.eyeBright = value
                "blush" -> region.blush = value
                "teeth" -> region.teeth = value
                "lipTint" -> region.lipTint = value
                else -> warnings.add("region parameter '$key' has no engine field")
            }
        }
        // Colours need at least three components; extra ones are ignored, a shorter array leaves
        // the base colour, and each channel is clamped to 0..1.
        if (lipTint != null && lipTint.size >= 3) {
            region.lipTintRed = lipTint[0].coerceIn(0.0f, 1.0f)
            region.lipTintGreen = lipTint[1].coerceIn(0.0f, 1.0f)
            region.lipTintBlue = lipTint[2].coerceIn(0.0f, 1.0f)
        }
        if (blush != null && blush.size >= 3) {
            region.blushRed = blush[0].coerceIn(0.0f, 1.0f)
            region.blushGreen = blush[1].coerceIn(0.0f, 1.0f)
            region.blushBlue = blush[2].coerceIn(0.0f, 1.0f)
        }

        val d = base.reshape
        // A copy, like tone and region, so that adjusting it leaves base.reshape unchanged.
        val reshape = ReshapeParams(
            d.faceSlim, d.bigEyes, d.chin, d.jawV, d.forehead, d.nose, d.eyeDistance,
            d.eyeTilt, d.eyeHeight, d.eyePosition, d.browHeight, d.browTilt, d.noseLength,
            d.noseTip, d.noseBridge, d.mouthWidth, d.lipFullness, d.smileLift,
            d.mouthPosition, d.cheekbones, d.jawWidth, d.chinWidth
        )
        // reshapeParams is searched first, so a key present in both tables takes its range from
        // reshapeParams.
        for ((key, raw) in reshapeValues) {
            // reshape keys may live in either schema table
            val range = EffectPresets.findParam(key, schema.reshapeParams)
                ?: EffectPresets.findParam(key, schema.faceParams)
            if (range == null) {
                warnings.add("unknown reshape parameter '$key'")
                continue
            }
            val value = raw.coerceIn(range.min.toFloat(), range.max.toFloat())
            when (key) {
                "browHeight" -> reshape.browHeight = value
                "eyeTilt" -> reshape.eyeTilt = value
                "eyeDistance" -> reshape.eyeDistance = value
                "jawWidth" -> reshape.jawWidth = value
                "eyePosition" -> reshape.eyePosition = value
                "eyeHeight" -> reshape.eyeHeight = value
                "bigEyes" -> reshape.bigEyes = value
                "chinWidth" -> reshape.chinWidth = value
                "chin" -> reshape.chin = value
                "jawV" -> reshape.jawV = value
                "nose" -> reshape.nose = value
                "mouthPosition" -> reshape.mouthPosition = value
                "browTilt" -> reshape.browTilt = value
                "forehead" -> reshape.forehead = value
                "faceSlim" -> reshape.faceSlim = value
                "lipFullness" -> reshape.lipFullness = value
                "noseBridge" -> reshape.noseBridge = value
                "smileLift" -> reshape.smileLift = value
                "cheekbones" -> reshape.cheekbones = value
                "noseLength" -> reshape.noseLength = value
                "mouthWidth" -> reshape.mouthWidth = value
                "noseTip" -> reshape.noseTip = value
                else -> warnings.add("reshape parameter '$key' has no engine field")
            }
        }

        // LUT: the base look's unless the session set one; the sentinel bitmap means "none".
        val (lut, lutKind, lutLabel) = when {
            // A null session LUT means none was chosen, so the base look's LUT, kind and name pass
            // through.
            lutBitmap == null -> Triple(base.lutBitmap, base.lutKind, base.lutName)
            // The sentinel is compared by identity, so only that exact bitmap object means
            // explicitly no LUT.
            lutBitmap === EffectPresets.noLutBitmap -> Triple(null, "none", "")
            else -> Triple(lutBitmap, if (lutName != null) "builtin" else "embedded", lutName ?: "")
        }
        // New warnings come first and base warnings last; currentLookResult depends on this order.
        val allWarnings = warnings + base.warnings

        // Overlay layers go before the base ones; the merged list is cached by list identity.
        val primaryLayers = if (overlay == null) {
            base.primaryLayers
        } else {
            val baseLayers = base.primaryLayers
            val overlayLayers = overlay.primaryLayers
            // The cache lives in the shared EffectPresets object, so this lock covers every build
            // on every thread.
            synchronized(EffectPresets) {
                val key = EffectPresets.primaryKey
                // The cached list is rebuilt only when either source list is a different object;
                // equal contents in a new list still cause a rebuild.
                if (key == null || key.first !== baseLayers || key.second !== overlayLayers) {
                    EffectPresets.primaryKey = Pair(baseLayers, overlayLayers)
                    // Overlay layers come first, then the list is cut to 4. For example, 3 overlay
                    // layers and 2 base layers keep all 3 overlay layers plus the first base
                    // layer.
                    EffectPresets.primaryCache = (overlayLayers + baseLayers).take(4)
                }
                // The cached list is returned whether or not it was just rebuilt.
                EffectPresets.primaryCache
            }
        }
        val secondaryLayers = if (overlay == null) {
            base.secondaryLayers
        } else {
            val baseLayers = base.secondaryLayers
            val overlayLayers = overlay.secondaryLayers
            synchronized(EffectPresets) {
                val key = EffectPresets.secondaryKey
                // Same identity check as the primary layers, but against the separate secondary
                // key and cache.
                if (key == null || key.first !== baseLayers || key.second !== overlayLayers) {
                    EffectPresets.secondaryKey = Pair(baseLayers, overlayLayers)
                    // 8 is StickerRenderer's MAX_LAYERS, the most stickers it draws.
                    EffectPresets.secondaryCache = (overlayLayers + baseLayers).take(8)
                }
                EffectPresets.secondaryCache
            }
        }

        // Name, cache key and LUT bytes always come from the base look. The extras fields come as
        // a group from the overlay when it has extras, and from the base otherwise. The has-extras
        // flag is true if either one has them.
        return Look(
            base.name,
            lutLabel,
            tone,
            reshape,
            region,
            base.cacheKey,
            lutKind,
            lut,
            allWarnings,
            primaryLayers,
            secondaryLayers,
            base.lutBytes,
            if (overlay != null && overlay.hasExtras) overlay.extras else base.extras,
            overlay != null && overlay.hasExtras || base.hasExtras,
            if (overlay != null && overlay.hasExtras) overlay.extrasEnabled else base.extrasEnabled,
            if (overlay != null && overlay.hasExtras) overlay.extrasWeight else base.extrasWeight,
            if (overlay != null && overlay.hasExtras) overlay.extrasTargets else base.extrasTargets
        )
    }

    fun applySource(applyResult: ApplyResult, result: MethodChannel.Result) {
        // Checked after the source was already built by the caller, so fromBytes or fromFile runs
        // even when no stream is started.
        val session = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
        when (applyResult) {
            is ApplySuccess -> {
                val applied = applyResult.look
                applyLook(session, applied)
                // The caller gets the look's cache key, not the look itself.
                result.success(applied.cacheKey)
            }
            is ApplyError -> result.error(applyResult.code, applyResult.message, null)
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /** Make [look] the session's base look and hand the rebuilt look to the renderer. */
    fun applyLook(session: Session, look: Look) {
        // The new base look is stored before the rebuild, because buildLook and later
        // currentLookResult calls read session.look.
        session.look = look
        val renderer = session.renderer
        renderer.pendingResult.set(buildLook(session, look))
    }

    fun requestCameraPermission(result: MethodChannel.Result) {
        // Already granted means no dialog is shown and the call is answered at once.
        if (hasCameraPermission()) { result.success(true); return }
        val act = activity ?: run { result.error("E_NO_ACTIVITY", "no activity", null); return }
        // Answered later in onRequestPermissionsResult, which matches on PERMISSION_REQUEST_CODE.
        pendingPermissionResult = result
        ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
    }

    fun start(call: MethodCall, result: MethodChannel.Result) {
        // A second start needs an explicit stop first.
        if (session != null) { result.error("E_ALREADY_STARTED", "stop() first", null); return }
        // Any lens value other than "back", including a missing one, picks the front camera.
        val lens = if (call.argument<Any>("lens") == "back") CameraLens.BACK else CameraLens.FRONT
        val fps = call.argument<Int>("fps") ?: 30
        val resolution = call.argument<Int>("resolution") ?: 540
        // These plugin fields are assigned before the activity and permission checks below, so a
        // call that then fails still leaves them changed.
        autoResolution = call.argument<Boolean>("autoResolution") ?: false
        val mirrorStream = call.argument<Boolean>("mirrorStream") ?: false
        val streamResolution = call.argument<Int>("streamResolution") ?: 540
        streaming = call.argument<Boolean>("streaming") ?: true
        faceExposure = call.argument<Boolean>("faceExposure") ?: true
        performanceMode = parsePerformanceMode(call.argument<String>("performanceMode"))
        // perfLog can only turn the timing and stage flags on; a later start without it leaves
        // them set.
        if (call.argument<Any>("perfLog") == true) {
            FlagHolder.logTimings = true
            FlagHolder.logStages = true
        }
        // CameraX needs a lifecycle owner.
        val owner = activity as? LifecycleOwner ?: run {
            result.error("E_NO_ACTIVITY", "needs a FlutterActivity (LifecycleOwner)", null); return
        }
        // Permission is only checked here; a missing grant is reported, not requested.
        if (!hasCameraPermission()) {
            result.error("E_CAMERA_PERMISSION", "camera permission not granted", null); return
        }
        // start runs behind the (possibly already running) preload.
        val prelude = startPreload()
        // EngineStarter waits on the preload's render session off the main thread, then builds the
        // session on the main thread and replies with its texture and sizes.
        executor.execute(EngineStarter(this, prelude, result, owner, lens, fps, resolution, mirrorStream,
            streamResolution, call.argument<Any>("perfLog") == true, 0))
    }

    /** Tear the stream down: camera, sinks, capturer and the session's worker. */
    fun stopStream() {
        // Unregistering is wrapped in runCatching, so a receiver that is already unregistered does
        // not stop the teardown.
        receiver?.let { registered ->
            runCatching { appContext.unregisterReceiver(registered) }
        }
        receiver = null
        val s = session ?: return
        // The session is detached first, so method calls arriving during teardown already answer
        // E_NOT_STARTED.
        session = null
        val camera = s.exposure
        // The pending camera retry is removed and the callbacks are cleared before unbinding, so
        // no late frame or error reaches a torn-down session.
        camera.mainHandler.removeCallbacks(camera.retryTask)
        camera.frameCallback = null
        camera.errorCallback = null
        runCatching { camera.cameraProvider?.unbindAll() }
        camera.cameraProvider = null
        // shutdown lets tasks already queued finish but accepts no new ones.
        camera.executor.shutdown()
        // Clearing both sinks stops the renderer forwarding frames to the capturer that is stopped
        // next.
        s.renderer.mirroredSink = null
        s.renderer.plainSink = null
        val cap = s.capturer
        s.capturer = null
        // the old capturer is released on the session's worker
        s.worker.handler.post { cap?.stop() }
        // Release failures are ignored so the worker still gets released.
        runCatching { s.previewSurface.release() }
        // Released after the capturer's stop was posted to this same worker.
        s.worker.release()
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The instance is removed from EffectsRegistry last in onDetachedFromEngine.
        EffectsRegistry.list.add(this)
        // The application context, not the activity, is kept, so it outlives activity recreation.
        appContext = binding.applicationContext
        textureRegistry = binding.textureRegistry
        channel = MethodChannel(binding.binaryMessenger, "zalrelin_effects").also { it.setMethodCallHandler(this) }
        // Added only if not already present, so the same listener is never registered twice.
        FaceModelManager.listeners.addIfAbsent(packListener)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The listener is removed first, so no pack status can reach a channel that is being torn
        // down.
        FaceModelManager.listeners.remove(packListener)
        channel.setMethodCallHandler(null)
        stopStream()
        // The worker pool is shut down only after stopStream, so teardown runs while the pool
        // still exists.
        executor.shutdown()
        EffectsRegistry.list.remove(this)
    }

    // ----- ActivityAware (permission request + forwarding) -----

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Registered on each attach; the config-change path calls this same method, so the
        // listener is added again after a rotation.
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }
    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
        activityBinding = null
        // A full detach ends the stream, because start bound the camera to this activity as its
        // lifecycle owner.
        stopStream()
    }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
    override fun onDetachedFromActivityForConfigChanges() {
        // A config change keeps the session running; only the activity reference is dropped, and
        // the binding is replaced on reattach.
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
    }

    // ----- MethodChannel dispatch -----

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Anything thrown synchronously in a branch, such as a missing required argument hit by
        // !!, is answered as E_INTERNAL with the exception's class name and message.
        try {
            when (call.method) {
                "sdkInfo" -> result.success(mapOf(
                    "version" to "1.3.0",
                    "build" to "1.0.0 (2026-09-28)",
                ))
                "hasCameraPermission" -> result.success(hasCameraPermission())
                "requestCameraPermission" -> requestCameraPermission(result)
                "licenseStatus" -> result.success(EffectLicense.status.name)
                "setLicense" -> {
                    result.success(
                        EffectLicense.initLicense(appContext, call.argument<String>("token")).name
                    )
                }
                "builtinLooks" -> {
                    val s = session
                    // Before start, or without a renderer, this is an empty list; the built-in looks are
                    // the presets shipped in the assets (GfxPresetHelpers).
                    val live = s?.currentRenderer()?.let { GfxPresetHelpers.builtinPresetNames(it.context) } ?: emptyList<String>()
                    result.success(live)
                }
                "start" -> start(call, result)
                "preload" -> {
                    // true once the engine is made, false when it cannot be (DispatchRunnable kind 9).
                    executor.execute(DispatchRunnable(this, startPreload(), result, 9))
                }
                "prefetchLooks" -> {
                    // Downloads the given looks into the look cache; replies once the repository is done.
                    val urls = call.argument<List<String>>("urls") ?: emptyList()
                    // LookCallback receives this plugin and the Result, and answers the call once
                    // the repository finishes.
                    LookRepository.loadLooks(appContext, urls, LookCallback(this, result))
                }
                "switchCamera" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    // prepareSwitch returns null when there is no camera on the other side, and
                    // the call fails without posting anything.
                    val next = s.exposure.prepareSwitch()
                        ?: run { result.error("E_NO_CAMERA", "this device has no camera on the other side", null); return }
                    // The frame count and clock value are captured now, before the post, and
                    // passed with the Result so requestSwitch can answer the call from the main
                    // thread.
                    val before = s.capturer?.frameCount ?: 0
                    val t0 = SystemClock.elapsedRealtime()
                    mainHandler.post {
                        s.exposure.requestSwitch(next, before, t0, result)
                    }
                }
                "setAutoResolution" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    val r = s.currentRenderer()
                    val on = call.argument<Boolean>("enabled") ?: false
                    // toggling resets the auto-resolution state
                    r.isExpanded = on
                    r.upStreak = 0
                    r.downStreak = 0
                    // Enabling or disabling clears the up and down streaks and sets a cooldown of
                    // 3. Only enabling sets level 1 and starts from 540; disabling keeps the
                    // current resolution.
                    r.cooldown = 3
                    r.expansionLevel = if (on) 1 else 0
                    if (on) r.setResolution(540)
                    result.success(true)
                }
                "setResolution" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    val r = s.currentRenderer()
                    // A missing resolution argument falls back to 540, the same default that start
                    // uses.
                    val res = call.argument<Int>("resolution") ?: 540
                    // manual set → leave auto mode so it can't keep forcing its own resolution.
                    if (r.isExpanded) {
                        r.isExpanded = false
                        r.expansionLevel = 0
                    }
                    r.setResolution(res)
                    result.success(true)
                }
                "setEnabled" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    // Only an explicit false pauses; true, a missing value or any other value
                    // resumes rendering.
                    s.currentRenderer().setPaused(call.argument<Any>("enabled") == false)
                    result.success(true)
                }
                "setStreaming" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    s.setStreaming(call.argument<Boolean>("on") ?: true)
                    // The sinks are rewired right after the flag changes, so the capturer is
                    // attached or detached at once.
                    bindStreamSinks(s)
                    result.success(true)
                }
                "setFaceExposure" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    s.exposure.setRunning(call.argument<Boolean>("on") ?: true)
                    result.success(true)
                }
                "setMirrorStream" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    s.currentRenderer().setMirrored(call.argument<Boolean>("mirror") ?: false)
                    result.success(true)
                }
                "setPerformanceMode" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    val r = s.currentRenderer()
                    r.requestedMode = parsePerformanceMode(call.argument<String>("mode"))
                    result.success(true)
                }
                "stats" -> {
                    // capturer counters merged with renderer and tracker figures; null when not started.
                    val s = session
                    val snapshot = if (s == null) null else {
                        // Each capturer-derived value falls back to an empty map, 0 or null when
                        // no capturer is attached.
                        val snap = s.capturer?.stats ?: emptyMap()
                        val framesSent = s.capturer?.frameCount ?: 0
                        val sink = s.capturer?.tag
                        val r = s.currentRenderer()
                        // The renderer entries are added after the capturer's map, so on a key
                        // clash the renderer values win.
                        snap + mapOf(
                            "framesSent" to framesSent,
                            "sink" to sink,
                            "cpuFramesDelivered" to r.lastTimestamp,
                            // The same field CaptureResultCallback writes the exposure time (ns) into.
                            "cpuFramesDropped" to r.exposureTimeNs,
                            "cpuCopyMeanMs" to r.averageLatencyMs,
                            "saverActive" to r.isRunning,
                            "performanceMode" to r.performanceMode.name.lowercase(Locale.ROOT),
                            "lens" to if (s.exposure.cameraLens() == CameraLens.FRONT) "front" else "back",
                            "faceExposure" to s.exposure.isRunning(),
                            "trackerState" to r.cameraManager.backendName,
                            "trackerError" to r.cameraManager.errorMessage,
                            "faceHitPct" to run {
                                val n = r.cameraManager.processedCount
                                // For example, 150 faces in 200 processed frames give 75.0. Zero
                                // processed frames give 0.0 instead of NaN.
                                if (n == 0L) 0.0 else r.cameraManager.faceDetectedCount * 100.0 / n
                            },
                        )
                    }
                    result.success(snapshot)
                }
                "faceInView" -> {
                    // -1 when there is no running renderer.
                    val s = session
                    // The window defaults to 5 seconds when the argument is missing.
                    val ratio = s?.currentRenderer()?.getRatioInWindow(call.argument<Int>("windowSeconds") ?: 5) ?: -1.0
                    result.success(ratio)
                }
                "setLookBytes" -> {
                    // Unlike setBuiltinLook, the bytes are decoded on the calling thread.
                    val bytes = call.argument<ByteArray>("bytes")!!
                    applySource(EffectFactory.fromBytes(appContext, bytes), result)
                }
                "setAdjustments" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    // All three groups are merged under the session lock that buildLook uses for
                    // its snapshot. A group whose argument is absent is left as it was.
                    synchronized(s) { readAdjustments(call, "tone", s.toneValues); readAdjustments(call, "region", s.regionValues); readAdjustments(call, "reshape", s.reshapeValues) }
                    // Each colour list is read as its first three numbers; a shorter list throws
                    // and is answered as E_INTERNAL.
                    call.argument<List<Any?>>("lipTintColor")?.let { c ->
                        s.lipTintColor = FloatArray(3) { (c[it] as Number).toFloat() }
                    }
                    call.argument<List<Any?>>("blushColor")?.let { c ->
                        s.blushColor = FloatArray(3) { (c[it] as Number).toFloat() }
                    }
                    // Replies with only the warnings produced by this rebuild.
                    result.success(currentLookResult(s))
                }
                "clearAdjustments" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    // After the clear, each key falls back to the base look's value on the rebuild
                    // below.
                    synchronized(s) { s.toneValues.clear(); s.regionValues.clear(); s.reshapeValues.clear() }
                    s.lipTintColor = null; s.blushColor = null; s.updateDerived(); s.syncExposure()
                    result.success(currentLookResult(s))
                }
                "baseValues" -> {
                    // values of the applied base look; null until a look is applied.
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    // Unlike currentValues, no adjustments are applied here.
                    result.success(s.look?.let { EffectPresets.buildPresetMap(it) })
                }
                "currentValues" -> {
                    // values of the effective look including adjustments; null until a look is applied.
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    // Rebuilds the merged look only for this map; unlike currentLookResult,
                    // nothing is handed to the renderer.
                    result.success(s.look?.let { EffectPresets.buildPresetMap(buildLook(s, it)) })
                }
                "paramRanges" -> {
                    // per-group, per-key [min, max]
                    result.success(EffectPresets.buildPresets(appContext).mapValues { (_, entries) ->
                        entries.mapValues { (_, range) -> listOf(range[0].toDouble(), range[1].toDouble()) }
                    })
                }
                "packAvailability" -> {
                    // Reports the cached status without starting a download.
                    result.success(packStatusMap(FaceModelManager.getCachedResult(appContext)))
                }
                "packDownload" -> {
                    // progress and failures arrive through the pack listeners.
                    FaceModelManager.start(appContext)
                    result.success(true)
                }
                "packCancel" -> {
                    FaceModelManager.shutdown()
                    result.success(true)
                }
                "packRemove" -> {
                    FaceModelManager.reset(appContext)
                    result.success(true)
                }
                "packConfigure" -> {
                    // Each argument is optional; an absent one leaves that setting unchanged.
                    call.argument<String>("manifestUrl")?.let {
                        FaceModelManager.setManifestUrl(appContext, it)
                    }
                    // hasArgument tells an absent key from an explicit null, so an explicit null
                    // is still passed to setDebugOverride.
                    if (call.hasArgument("allowDirectNativeDownload")) {
                        FaceModelManager.setDebugOverride(
                            call.argument<Boolean>("allowDirectNativeDownload")
                        )
                    }
                    result.success(true)
                }
                "setLookFile" -> {
                    // A missing path throws on !! and is answered as E_INTERNAL.
                    val path = call.argument<String>("path")!!
                    applySource(EffectFactory.fromFile(appContext, File(path)), result)
                }
                "setBuiltinLook" -> {
                    // The session is captured here, so the async block applies the look to this
                    // session even if a stop happens meanwhile.
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    val name = call.argument<String>("name")!!
                    // resolve + apply off the main thread
                    runAsync(result) {
                        val look = EffectFactory.resolve(appContext, BuiltinLookSource(name))
                        applyLook(s, look)
                        look.cacheKey
                    }
                }
                "applyLook" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    runAsync(result) {
                        // parseSource runs inside the async block, so its CallException reaches
                        // runAsync and keeps its own code, such as E_ARGS.
                        val look = EffectFactory.resolve(appContext, parseSource(call))
                        applyLook(s, look)
                        look.cacheKey
                    }
                }
                "setOverlay" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    // An absent or null source clears the overlay; any other value is resolved as
                    // a look source.
                    if (call.argument<Any>("source") == null) {
                        // clearing needs no decoding, so it happens on the calling thread.
                        s.clearOverlay(); result.success(currentLookResult(s))
                    } else {
                        runAsync(result) {
                            // The overlay is stored before the rebuild, so currentLookResult sees
                            // it.
                            s.overlay = EffectFactory.resolve(appContext, parseSource(call))
                            currentLookResult(s)
                        }
                    }
                }
                "setLut" -> {
                    val s = session ?: run { result.error("E_NOT_STARTED", "call start() first", null); return }
                    // Both arguments are read here on the calling thread and may be null; the
                    // async block only passes them to setLut.
                    val name = call.argument<String>("name")
                    val bytes = call.argument<ByteArray>("bytes")
                    runAsync(result) {
                        s.setLut(name, bytes)
                        currentLookResult(s)
                    }
                }
                "lookInfo" -> {
                    runAsync(result) {
                        // A missing bytes argument gives an empty map instead of an error.
                        call.argument<ByteArray>("bytes")?.let { b -> EffectFactory.lookInfo(b) } ?: emptyMap<String, Any?>()
                    }
                }
                "lookCacheSize" -> runAsync(result) {
                    LookRepository.getCache(appContext).cacheSize()
                }
                "clearLookCache" -> runAsync(result) {
                    LookRepository.getCache(appContext).clearCache()
                    true
                }
                "stop" -> { stopStream(); result.success(true) }
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            result.error("E_INTERNAL", "${t.javaClass.simpleName}: ${t.message}", null)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ): Boolean {
        // Another plugin's request code returns false, leaving that result to its own listener.
        if (requestCode != PERMISSION_REQUEST_CODE) return false
        val r = pendingPermissionResult
        // A cancelled request gives an empty grantResults and answers false; only the first entry
        // counts, since just one permission was asked for.
        r?.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        pendingPermissionResult = null
        return true
    }

    companion object {

        /** Attach the session's capturer to the renderer's mirrored or plain sink while streaming. */
        @JvmStatic
        fun bindStreamSinks(s: Session) {
            // Not streaming, or having no capturer, leaves both sinks null.
            val c = if (s.streaming) s.capturer else null
            // At most one sink gets a forwarder, chosen by the capturer's mirror flag, and each
            // call wraps the capturer in a new FrameForwarder.
            s.renderer.mirroredSink = if (c != null && c.mirror) FrameForwarder(c) else null
            s.renderer.plainSink = if (c != null && !c.mirror) FrameForwarder(c) else null
        }

        /** Merge the argument map [key] into [values]; a null value removes the entry. */
        @JvmStatic
        fun readAdjustments(call: MethodCall, key: String, values: HashMap<String, Float>) {
            val m = call.argument<Map<String, Any?>>(key) ?: return
            // For example, {"smoothness": 0.5, "redness": null} stores smoothness as 0.5 and
            // removes redness. A non-number value throws a ClassCastException.
            for ((k, v) in m) if (v == null) values.remove(k) else values[k] = (v as Number).toFloat()
        }

        /**
         * The key names of these maps are read on the Dart side, together with the packStatus push
         * from packListener.
         */
        @JvmStatic
        fun packStatusMap(status: PackStatus): Map<String, Any?> = when (status) {
            is PackDownloading -> mapOf(
                "state" to "downloading",
                "progress" to status.progress.toDouble(),
                "bytesDone" to status.bytesDone,
                "bytesTotal" to status.bytesTotal,
            )
            is FailedResult -> mapOf(
                "state" to "failed",
                "code" to status.code,
                "message" to status.message,
            )
            PackReady -> mapOf("state" to "ready")
            PackNotInstalled -> mapOf("state" to "notInstalled")
        }

        /**
         * A null or unrecognised mode gives QUALITY.
         */
        @JvmStatic
        fun parsePerformanceMode(mode: String?): LandmarkResult = when (mode) {
            "auto" -> LandmarkResult.AUTO
            "saver" -> LandmarkResult.SAVER
            else -> LandmarkResult.QUALITY
        }

        /** Read the "source" argument map into a look source. */
        @JvmStatic
        @Throws(CallException::class)
        fun parseSource(call: MethodCall): ApplyResult {
            // A missing source map is an E_ARGS error, which runAsync answers with that code.
            val source = call.argument<Map<String, Any?>>("source")
                ?: throw CallException("E_ARGS", "source missing")
            // A missing type reaches the else branch and reports type null. A field of the wrong
            // type throws ClassCastException, which runAsync answers as E_INTERNAL.
            return when (source["type"]) {
                "builtin" -> BuiltinLookSource(source["name"] as String)
                "asset" -> {
                    // Flutter's loader turns the Dart asset path into the lookup key under which
                    // the asset is packaged.
                    val loader = FlutterInjector.instance().flutterLoader()
                    TextSlot(loader.getLookupKeyForAsset(source["path"] as String))
                }
                "file" -> FileLook(File(source["path"] as String))
                "bytes" -> ByteArrayLook(source["bytes"] as ByteArray)
                "url" -> UrlLookSource(source["url"] as String, source["sha256"] as String?)
                else -> throw CallException("E_ARGS", "unknown source type ${source["type"]}")
            }
        }
    }
}

/**
 * Sent with the camera request and checked in onRequestPermissionsResult to recognise this
 * plugin's answer.
 */
private const val PERMISSION_REQUEST_CODE = 28504
