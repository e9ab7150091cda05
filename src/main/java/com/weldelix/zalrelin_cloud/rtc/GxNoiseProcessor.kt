/*
 * Runs on-device noise suppression inside the WebRTC capture post-processing chain, passing each
 * captured audio frame to a native engine handle. configure() creates that handle on first use,
 * starts a once-per-second ticker and power/thermal listeners, picks an engine through
 * applyDecision and registers this object on the plugin's controller. process() runs on the audio
 * thread: it checks the frame shape, times each native call and can drop a Studio request to
 * engine 1 at once when the watchdog trips. The ticker reads native status and stats, logs shape
 * changes once, turns watchdog and Studio ladder signals into new decisions and emits a summary
 * every ten ticks. Studio models load, benchmark and retire on one background thread, and fields
 * are shared across threads through volatiles and the object's monitor.
 */
package com.weldelix.zalrelin_cloud.rtc

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import com.cloudwebrtc.webrtc.audio.AudioProcessingController

import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// On-device native noise suppression (ZalrelinNS). One shared native engine instance plus
// Kotlin orchestration: frame-shape gate, watchdog fallback, music bypass, route-change
// handling, power/thermal fallback and process + device stats.
object GxNoiseProcessor : AudioProcessingAdapter.ExternalAudioFrameProcessing {
    private const val TAG = "ZalrelinNS"
    /**
     * The ticker fires about once per second, so a summary is due every 10 ticks.
     */
    private const val SUMMARY_EVERY_S = 10

    /**
     * Engine code picked by the last applyDecision; a value of 2 is the one that attaches the
     * Studio engine.
     */
    @Volatile internal var decided: Int = 0
    @Volatile private var controller: AudioProcessingController? = null
    /**
     * Receives every map built by emit; any exception it throws is swallowed.
     */
    @Volatile var eventSink: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Only invoked for the shape log on the tick thread; if it throws, the log shows "unreadable".
     */
    @Volatile var stateReader: (() -> String?)? = null
    @Volatile private var appContext: Context? = null
    /**
     * Touched only on the ticker thread, so it needs no volatile.
     */
    private var tick: Int = 0
    @Volatile private var shapeSeq: Int = 0    // bumped on each shape (re)detection
    /**
     * Tick-thread copy of shapeSeq; a mismatch means a new shape has not been logged yet.
     */
    private var shapeSeqLogged: Int = 0

    // static facts captured at initialize()
    @Volatile private var initRate: Int = 0
    /**
     * Passed to the frame-shape rejection check on each re-detection.
     */
    @Volatile private var initChannels: Int = 0
    // process-thread facts
    @Volatile private var audioTid: Int = 0

    // config mirrors (written in configure; read at (re)init & ticks)
    @Volatile private var mode: String = "off"
    @Volatile private var requestReason: String = "mode_off"
    @Volatile private var agcOn: Boolean = true
    @Volatile private var agcOrder: Int = 0
    @Volatile private var agcOrderName: String = "ownAfterNs"
    @Volatile private var musicBypassEnabled: Boolean = true
    @Volatile private var preferHeadset: Boolean = false
    @Volatile private var thermalFallback: Boolean = true
    @Volatile private var saverFallback: Boolean = true
    /**
     * Nanoseconds per frame: the default 8_000_000 equals configure's default of 8000 us times
     * 1000.
     */
    @Volatile private var watchdogNs: Long = 8_000_000
    @Volatile private var watchdogConsecutive: Int = 3
    /**
     * Replaced as a whole in configure, so its consecutive-overrun count starts from zero each
     * session.
     */
    @Volatile private var watchdog: GxNsWatchdog = GxNsWatchdog(watchdogNs, watchdogConsecutive)
    // Studio ladder params from configure.
    @Volatile private var studioAttenLimitDb: Double = 40.0
    /**
     * Sent to native in microseconds; the window below is sent divided by 10 at create (2000
     * becomes 200).
     */
    @Volatile private var studioP95BudgetUs: Int = 3000
    @Volatile private var studioP95WindowMs: Int = 2000
    // Studio LL (low-latency) lane config: opt-in + pack source + download policy.
    @Volatile private var studioLowLatency: Boolean = false
    /**
     * Set at most once by the tick thread when native reports studio_slow; only configure clears
     * it.
     */
    @Volatile private var studioSlow: Boolean = false   // p95 ladder step (sticky per session)
    @Volatile private var studioSuppress: Boolean = false // suppress step (sticky per session)
    @Volatile private var studioModel: GxNsStudio.Model = GxNsStudio.STD
    @Volatile private var studioSource: String = "auto"
    @Volatile private var studioDownload: String = "unmeteredIdle"
    @Volatile private var studioPackUrl: String? = null
    // runtime state
    @Volatile private var route: String = "unknown"
    @Volatile internal var batterySaver: Boolean = false
    @Volatile private var thermalHot: Boolean = false
    @Volatile private var musicActive: Boolean = false
    @Volatile private var musicSinceMs: Long = 0
    /**
     * Zero means no native engine exists; every entry point that needs native returns early on
     * zero.
     */
    @Volatile private var handle: Long = 0L
    /**
     * Engine code from GxNsNative.engineOf; 0 makes configure skip creating a handle.
     */
    @Volatile private var requested: Int = 0
    @Volatile private var decidedReason: String = "mode_off"
    @Volatile private var processErrors: Int = 0
    /**
     * -1 forces shape re-detection on the next process(); initialize, reset, installOn and onRoute
     * all set it.
     */
    @Volatile private var lastNumFrames: Int = -1
    @Volatile private var lastBands: Int = -1
    @Volatile private var lastCap: Int = -1
    @Volatile private var lastDirect: Boolean = false
    @Volatile private var procRate: Int = 0
    /**
     * Null means frames are accepted; it starts as "no_frame" until the first frame is seen.
     */
    @Volatile private var shapeReject: String? = "no_frame"
    /**
     * Set on the audio thread and consumed once by the tick thread through watchdogLogged.
     */
    @Volatile private var watchdogTripped: Boolean = false
    @Volatile private var watchdogLogged: Boolean = false
    private var ticker: Handler? = null
    // Studio lane engine
    @Volatile private var studioEngine: GxNsStudio.Engine? = null
    @Volatile private var studioAttached: Boolean = false
    @Volatile private var studioLoading: Boolean = false
    // gates process() so a retired Studio engine is only destroyed once in-flight frames moved on
    private val inFlight = GxNsInFlight()
    /**
     * One thread runs Studio loads, pack downloads, benchmarks and retire waits in submission
     * order.
     */
    private val studioExec: ExecutorService = Executors.newSingleThreadExecutor(::newProcessingThread)

    @JvmStatic
    fun newProcessingThread(r: Runnable): Thread = Thread(r, "ZalrelinNS-studio")
    // change-detect state (tick thread)
    private var lastActive: Int = -1
    private var lastReasonName: String = ""
    // cpu (tick thread)
    private var cpuTicks0: Long = -1
    private var cpuWall0: Long = 0
    // reused stats buffers (tick thread)
    private val statsBuf = IntArray(13)
    private val statusBuf = IntArray(11)

    /**
     * Reuses the loaded engine when its model matches studioModel and only re-attaches it.
     * Otherwise it starts one background load; a call made while a load is running returns without
     * queuing another.
     */
    private fun ensureStudioAttached() {
        val h = handle
        val ctx = appContext ?: return
        val model = studioModel
        val eng = studioEngine
        // Example: STD is loaded but detached after a route change, so the next decision of 2
        // re-attaches it without reloading.
        if (eng != null && eng.model == model) {
            if (!studioAttached) {
                val rc = GxNsNative.nativeAttachExternal(h, eng.ptr)
                studioAttached = rc == 0
                log("pack", decided, "attach model=${model.id} rc=$rc reused=true")
            }
            return
        }
        if (studioLoading) return
        studioLoading = true
        // The load runs off the caller, which usually holds the object monitor through
        // applyDecision or configure.
        studioExec.execute {
            val t0 = SystemClock.elapsedRealtime()
            try {
                val created = GxNsStudio.create(ctx, model)
                if (created == null) {
                    log("pack", decided,
                        "load model=${model.id} ok=false reason=${GxNsStudio.loadError ?: "load_failed"}", t0)
                    return@execute
                }
                // Inside an object, this is GxNoiseProcessor itself, so the swap shares its lock
                // with the @Synchronized methods.
                synchronized(this) {
                    val old = studioEngine
                    // The old engine is detached before retire, so native stops using its pointer
                    // before destruction is considered.
                    if (old != null && studioAttached) GxNsNative.nativeAttachExternal(handle, 0L)
                    studioAttached = false
                    if (old != null) retire(old)
                    studioEngine = created
                    // Attaches only if the decision is still Studio and a handle exists; otherwise
                    // the new engine waits for the reuse path above.
                    if (decided == 2 && handle != 0L) {
                        val rc = GxNsNative.nativeAttachExternal(handle, created.ptr)
                        studioAttached = rc == 0
                        log("pack", decided,
                            "src=${if (model === GxNsStudio.STD) "bundled" else "pack"} model=${model.id} sha=ok attach rc=$rc latency=${model.latency}",
                            t0)
                    }
                }
            } finally {
                // Cleared in finally so that a failed or thrown load lets the next call try again.
                studioLoading = false
            }
        }
    }

    /**
     * Clears only the native link and keeps studioEngine, so a later Studio decision can re-attach
     * without a reload.
     */
    private fun detachStudio() {
        if (!studioAttached) return
        GxNsNative.nativeAttachExternal(handle, 0L)
        studioAttached = false
        log("pack", decided, "detach model=${studioEngine?.model?.id}")
    }

    /**
     * With no context, availability alone is reported as false; the best model and its hash are
     * looked up only when Studio is available.
     */
    private fun studioFacts(ctx: Context?): Map<String, Any?> {
        if (ctx == null) return mapOf("studioAvailable" to false)
        val avail = GxNsStudio.available(ctx)
        val best = if (avail) GxNsStudio.bestModel(ctx) else null
        return mapOf(
            "studioAvailable" to avail,
            "studioReason" to if (avail) null else GxNsStudio.loadError,
            "studioModel" to best?.id,
            "studioSha" to best?.sha256,
            "studioRuntime" to "ort-1.31.0",
        )
    }

    /** Pre-session device facts plus Studio availability. */
    fun deviceFacts(ctx: Context?): Map<String, Any?> {
        // A null context gives a null manager, which leaves MemoryInfo at defaults so that ramMb
        // becomes null.
        val am = ctx?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        // ramMb is bytes divided by 1048576, for example 8_589_934_592 gives 8192.
        return mapOf(
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "soc" to if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null,
            "osVersion" to Build.VERSION.RELEASE,
            "abi" to Build.SUPPORTED_ABIS.firstOrNull(),
            "ramMb" to mi.totalMem.takeIf { it > 0 }?.let { (it / 1048576L).toInt() },
            "isLowRamDevice" to am?.isLowRamDevice,
            // API 31+ int (0 = unknown).
            "mediaPerformanceClass" to if (Build.VERSION.SDK_INT >= 31) Build.VERSION.MEDIA_PERFORMANCE_CLASS else 0,
            "cpuMaxFreqMhz" to cpuMaxFreqMhz(),
            "osBuild" to Build.FINGERPRINT,
        ) + studioFacts(ctx)
    }

    /** Best-effort CPU max frequency (MHz) via sysfs. */
    private fun cpuMaxFreqMhz(): Int? = runCatching {
        // Takes the largest readable cpuinfo_max_freq over the cpuN directories, in kHz; for
        // example 2_841_600 becomes 2841 MHz. If nothing is readable or anything throws, the
        // result is null.
        val dir = java.io.File("/sys/devices/system/cpu")
        dir.listFiles()?.filter { it.name.matches(Regex("cpu\\d+")) }
            ?.mapNotNull { cpu ->
                java.io.File(cpu, "cpufreq/cpuinfo_max_freq").takeIf { it.canRead() }
                    ?.readText()?.trim()?.toLongOrNull()
            }?.maxOrNull()?.div(1000L)?.toInt() // kHz → MHz
    }.getOrNull()

    /**
     * Benchmarks the Studio models on the studio thread (LL first when enabled and within
     * [budgetUs], else Std) and answers through [reply].
     */
    fun benchmark(context: Context?, budgetUs: Int, reply: (Map<String, Any?>) -> Unit) {
        // Falls back to the context saved by configure; with neither context, or no Studio, it
        // replies with a failure at once.
        val ctx = (context ?: appContext)?.applicationContext
        if (ctx != null && GxNsStudio.available(ctx)) {
            studioExec.execute { prepare(ctx, budgetUs, reply) }
            return
        }
        reply(mapOf("ok" to false, "reason" to (GxNsStudio.loadError ?: "studio_unavailable")))
    }

    /** The benchmark itself, run on the studio thread: picks the model and answers through [reply]. */
    fun prepare(ctx: Context, budgetUs: Int, reply: (Map<String, Any?>) -> Unit) {
        // LL is benchmarked only when opted in and its pack file exists. It is picked only with
        // ok, outputOk and a p95 under budget; a missing p95 counts as Int.MAX_VALUE, so it can
        // never pass. Example: with a budget of 3000, an LL p95 of 2500 is picked and runs is 1; a
        // p95 of 3200 also benchmarks Std and gives runs = 2.
        val runs = ArrayList<Map<String, Any?>>()
        var pick: Map<String, Any?>? = null
        if (studioLowLatency && GxNsPack.llFile(ctx) != null) {
            val ll = GxNsStudio.benchmark(ctx, GxNsStudio.LL)
            runs.add(ll)
            if (ll["ok"] == true && ll["outputOk"] == true &&
                ((ll["p95Us"] as? Int) ?: Int.MAX_VALUE) < budgetUs
            ) pick = ll
        }
        val chosen = pick ?: GxNsStudio.benchmark(ctx, GxNsStudio.STD).also { runs.add(it) }
        if (chosen["ok"] == true) {
            // A failed benchmark leaves studioModel unchanged; a new model takes effect at the
            // next ensureStudioAttached.
            studioModel = if (chosen["model"] == "ll") GxNsStudio.LL else GxNsStudio.STD
        }
        for (run in runs) {
            log("bench", decided,
                "model=${run["model"]} ok=${run["ok"]} p50=${run["p50Us"]} p95=${run["p95Us"]} max=${run["maxUs"]} outputOk=${run["outputOk"]} parity=${run["paritySnrDb"]} inDb=${run["inDb"]} outDb=${run["outDb"]} quietInDb=${run["quietInDb"]} quietOutDb=${run["quietOutDb"]} ms=${run["ms"]} reason=${run["reason"]}")
        }
        // A copy of the chosen map, so adding the run count leaves the logged run untouched.
        val result = HashMap<String, Any?>(chosen)
        result["runs"] = runs.size
        reply(result)
    }

    @Synchronized
    fun attachExternalEngine(enginePtr: Long): Int {
        // Returns -1 when no native handle exists, otherwise the native attach return code.
        val h = handle; if (h == 0L) return -1
        val rc = GxNsNative.nativeAttachExternal(h, enginePtr)
        log("pack", decided, "external=${if (enginePtr == 0L) "detached" else "attached"} rc=$rc")
        return rc
    }

    /**
     * Applies the noise-suppression config; creates the native engine on first use and
     * re-applies the engine decision on every call.
     */
    @Synchronized
    fun configure(
        ctx: Context?,
        plugin: FlutterWebRTCPlugin?,
        args: Map<String, Any?>,
    ): Map<String, Any?> {
        // Every config mirror is rewritten on each call, with defaults for missing or mistyped
        // keys.
        val t0 = SystemClock.elapsedRealtime()
        if (ctx != null) appContext = ctx.applicationContext
        mode = args["mode"] as? String ?: "off"
        requested = GxNsNative.engineOf(args["engine"] as? String)
        requestReason = args["reason"] as? String ?: "mode_$mode"
        agcOn = GxNsAgc.ownOn(requested, args["agcOrder"] as? String)
        agcOrderName = args["agcOrder"] as? String ?: "ownAfterNs"
        agcOrder = 0
        musicBypassEnabled = args["musicBypass"] as? Boolean ?: true
        preferHeadset = args["headsetNs"] == "preferHeadset"
        thermalFallback = args["thermalFallback"] as? Boolean ?: true
        saverFallback = args["batterySaverFallback"] as? Boolean ?: true
        // The watchdog budget arrives in microseconds; for example 6000 becomes 6_000_000 ns.
        watchdogNs = ((args["watchdogFrameUs"] as? Number)?.toLong() ?: 8_000L) * 1000L
        watchdogConsecutive = (args["watchdogConsecutive"] as? Number)?.toInt() ?: 3
        // A fresh watchdog plus cleared flags mean a trip from an earlier session does not carry
        // into this one.
        watchdog = GxNsWatchdog(watchdogNs, watchdogConsecutive)
        watchdogTripped = false; watchdogLogged = false
        // Studio ladder + model preference from config.
        studioAttenLimitDb = (args["studioAttenLimitDb"] as? Number)?.toDouble() ?: 40.0
        studioP95BudgetUs = (args["studioP95BudgetUs"] as? Number)?.toInt() ?: 3000
        studioP95WindowMs = (args["studioP95WindowMs"] as? Number)?.toInt() ?: 2000
        // LL opt-in + download policy + pack path.
        studioLowLatency = args["studioLowLatency"] as? Boolean ?: false
        // Clearing both ladder steps lets a reconfigure bring Studio back after an earlier
        // fallback.
        studioSlow = false // per-session sticky; reconfigure re-arms
        studioSuppress = false
        studioSource = args["studioSource"] as? String ?: "auto"
        studioDownload = args["studioDownload"] as? String ?: "unmeteredIdle"
        studioPackUrl = args["studioPackUrl"] as? String
        (args["studioModel"] as? String)?.let { mid ->
            studioModel = if (mid == "ll" && studioLowLatency) GxNsStudio.LL else GxNsStudio.STD
        }
        // LL needs the opt-in; without it, Std overrides any studioModel argument.
        if (!studioLowLatency) studioModel = GxNsStudio.STD // default=Std
        // Without the native library, nothing is created and the result reports that it is not
        // installed.
        if (!GxNsNative.available()) {
            val reason = GxNsNative.loadError ?: "library_missing"
            log("install", 0, "ok=false reason=$reason abi=${Build.SUPPORTED_ABIS.joinToString()}", t0)
            return mapOf("ok" to false, "installed" to false, "reason" to reason)
        }
        if (handle == 0L) {
            // With no handle and engine 0 requested, nothing is created and installed is false.
            if (requested == 0) {
                log("install", 0, "skipped mode=$mode", t0)
                return mapOf("ok" to true, "installed" to false, "engine" to "off", "route" to route)
            }
            // The watchdog goes to native in microseconds and the p95 window in tens of
            // milliseconds.
            val h = GxNsNative.nativeCreate(requested, if (agcOn) 1 else 0, agcOrder, (watchdogNs / 1000L).toInt(), studioP95WindowMs / 10)
            if (h == 0L) {
                log("install", 0, "ok=false reason=create_failed", t0)
                return mapOf("ok" to false, "installed" to false, "reason" to "create_failed")
            }
            handle = h
            // The ticker and power watchers start only when a handle is first created; startTicker
            // also guards against a second thread.
            startTicker()
            watchPower()
        }
        val h = handle
        GxNsNative.nativeSetAgc(h, agcOn, agcOrder)
        // studio ladder params (dB in hundredths).
        GxNsNative.nativeSetStudioLimits(h, (studioAttenLimitDb * 100).toInt(), studioP95BudgetUs)
        // Bypass is on only while music is playing and bypass is enabled.
        GxNsNative.nativeSetBypass(h, musicActive && musicBypassEnabled)
        // The decision is applied before install, so the first frame already runs on the chosen
        // engine.
        applyDecision("configure")
        val installed = installOn(plugin, "configure")
        // The LL pack is fetched lazily, only for auto or studio mode with the low-latency opt-in.
        if (mode == "auto" || mode == "studio") if (studioLowLatency) ensurePack() // lazy download
        log("init", decided,
            "mode=$mode requested=${GxNsNative.engineName(requested)} reason=$decidedReason agc=${if (agcOn) "ownAfterNs" else agcOrderName} musicBypass=$musicBypassEnabled headsetNs=${if (preferHeadset) "preferHeadset" else "keepOurs"} installed=$installed",
            t0)
        return mapOf(
            "ok" to true, "installed" to installed,
            "engine" to GxNsNative.engineName(decided), "reason" to decidedReason,
            "route" to route, "rate" to procRate,
        )
    }

    /** Registers this processor on the plugin's capture post-processing chain. */
    @Synchronized
    fun installOn(plugin: FlutterWebRTCPlugin?, where: String): Boolean {
        // With no handle it reports false. A null controller reports whether an earlier install
        // exists; the same controller reports true without re-adding.
        if (handle == 0L) return false
        val ctl = try { plugin?.audioProcessingController } catch (_: Throwable) { null }
        if (ctl == null) return controller != null
        if (controller === ctl) return true
        return try {
            // The processor is removed from the previous controller first, so it never runs on two
            // chains.
            controller?.capturePostProcessing?.removeProcessor(this)
            ctl.capturePostProcessing.addProcessor(this)
            controller = ctl
            // A new chain may hand over a different frame shape, so detection runs again.
            lastNumFrames = -1
            log("install", decided, "where=$where controller=${System.identityHashCode(ctl)}")
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun onChatroom(engaged: Boolean) {
        // Engaging forces route "bt-sco"; disengaging changes nothing here, and the next routes
        // snapshot sets the route.
        if (engaged) onRoute("bt-sco", "chatroom")
    }

    fun onRoutes(snapshot: Map<String, Any?>) {
        // The route name comes from GxNsRoute using the current device and the numeric mode.
        val next = GxNsRoute.of(snapshot["current"] as? String, (snapshot["mode"] as? Number)?.toInt())
        onRoute(next, snapshot["reason"] as? String ?: "routes")
    }

    /** Route listener entry. */
    @Synchronized
    private fun onRoute(next: String, why: String) {
        // An unchanged route is a no-op; a route change without a handle is only recorded, for use
        // at the next decision.
        val prev = route
        if (next == prev) return
        route = next
        val h = handle
        if (h == 0L) return
        // Native is asked to reset on the next frame, not here, so the audio thread keeps
        // ownership of its state.
        GxNsNative.nativeRequestReset(h) // fresh native state on the next frame
        lastNumFrames = -1               // re-detect the shape too
        applyDecision("route")
        log("routeReset", decided, "from=$prev why=$why narrowband=${GxNsRoute.isNarrowband(next)}")
        emit("routeReset", mapOf("from" to prev))
    }

    /**
     * Repeated calls with the same value return early, so log and event fire only on real
     * transitions.
     */
    fun onMusic(active: Boolean) {
        if (musicActive == active) return
        musicActive = active
        val us = SystemClock.elapsedRealtime()
        val h = handle
        // Native bypass follows music only when bypass is enabled, but the transition is still
        // logged and emitted.
        if (h != 0L && musicBypassEnabled) GxNsNative.nativeSetBypass(h, active)
        if (h != 0L) {
            val extra = if (active) {
                musicSinceMs = us; "on enabled=$musicBypassEnabled"
            } else "off ms=${us - musicSinceMs}"
            log("musicBypass", decided, extra)
            emit("musicBypass", mapOf("musicBypass" to (active && musicBypassEnabled)))
        }
    }

    /**
     * Only stores facts and forces re-detection; shape checks run on the next process().
     */
    override fun initialize(sampleRateHz: Int, numChannels: Int) {
        initRate = sampleRateHz
        initChannels = numChannels
        lastNumFrames = -1
    }

    override fun reset(newRate: Int) {
        initRate = newRate
        lastNumFrames = -1
    }

    /**
     * The audio-thread hot path, which returns at once when no native handle exists.
     */
    override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        val h = handle; if (h == 0L) return
        val cap = buffer.capacity()
        // A change in any of frames, capacity or bands re-runs detection, and shapeSeq tells the
        // tick thread to log it.
        if (numFrames != lastNumFrames || cap != lastCap || numBands != lastBands) {
            lastNumFrames = numFrames
            lastCap = cap
            lastBands = numBands
            lastDirect = buffer.isDirect
            // Maps the frame count to a sample rate, or 0 when the count is not recognised.
            procRate = GxNsFrameShape.rateOf(numFrames) ?: 0
            shapeReject = GxNsFrameShape.reject(numFrames, cap, lastDirect, initChannels)
            // Records the audio thread id for the shape log line.
            audioTid = android.os.Process.myTid()
            shapeSeq++
            if (procRate > 0) GxCaptureDump.start(appContext, procRate)
        }
        // The capture dump sees pre and post audio even for rejected frames, which are marked as
        // unprocessed.
        GxCaptureDump.onPre(buffer, numFrames)
        if (shapeReject != null) {
            GxCaptureDump.onPost(buffer, numFrames, false)
            return
        }
        // Timing starts before the native call and ends after the post dump, so the watchdog
        // measures both.
        val t0 = System.nanoTime()
        inFlight.enter()
        try {
            // A nonzero native return code is counted as an error but does not stop processing.
            if (GxNsNative.nativeProcess(h, buffer, numFrames, procRate) != 0) processErrors++
        } finally {
            inFlight.exit()
        }
        GxCaptureDump.onPost(buffer, numFrames, true)
        if (watchdog.onFrame(System.nanoTime() - t0)) {
            watchdogTripped = true
            // A Studio request drops straight to engine 1 on the audio thread; the tick thread
            // then records the decision.
            if (requested == 2) GxNsNative.nativeSetEngine(h, 1)
        }
    }

    /**
     * Fresh arrays are used because callers may be on any thread, while statsBuf and statusBuf
     * belong to the tick thread. Gain values come from native in hundredths of a dB.
     */
    fun stats(): Map<String, Any?>? {
        val h = handle; if (h == 0L) return null
        val s = IntArray(13)
        val st = IntArray(11)
        GxNsNative.nativeStats(h, s)
        GxNsNative.nativeStatus(h, st)
        return mapOf(
            "frames" to s[0], "p50Us" to s[1], "p95Us" to s[2], "p99Us" to s[3],
            "maxUs" to s[4], "over" to s[5], "underflows" to s[7], "switches" to s[9],
            "eng" to GxNsNative.engineName(st[1]),
            "requested" to GxNsNative.engineName(st[0]),
            "reason" to if (st[3] != 0) GxNsNative.nativeReasonName(st[3]) else decidedReason,
            "route" to route,
            "rate" to st[4],
            "latencySamples" to st[5],
            "agcGainDb" to st[6] / 100.0,
            "preGainDb" to st[7] / 100.0,
            "agcAppliedDb" to st[9] / 100.0,
            "preGainAppliedDb" to st[8] / 100.0,
            "pauseAttDb" to st[10] / 100.0,
            "musicBypass" to (musicActive && musicBypassEnabled),
            "installed" to (controller != null),
            "shapeReject" to shapeReject,
            "studioModel" to studioEngine?.model?.id,
            "studioAttached" to studioAttached,
        )
    }

    /**
     * Every input goes to GxNsFallback.decide, and the result is pushed to native with Studio
     * attachment following it.
     */
    @Synchronized
    internal fun applyDecision(why: String) {
        val h = handle; if (h == 0L) return
        val d = GxNsFallback.decide(
            requested = requested, requestReason = requestReason,
            watchdogTripped = watchdogTripped, thermalHot = thermalHot, batterySaver = batterySaver,
            preferHeadset = preferHeadset, route = route,
            thermalFallback = thermalFallback, batterySaverFallback = saverFallback,
            studioSlow = studioSlow, studioSuppress = studioSuppress,
        )
        // Counts as a change if either the engine or its reason differs from the previous
        // decision.
        val changed = d.engine != decided || d.reason != decidedReason
        val prev = decided
        decided = d.engine; decidedReason = d.reason
        // attach follows the decision.
        if (decided == 2) ensureStudioAttached() else detachStudio()
        GxNsNative.nativeSetEngine(h, d.engine)
        // Calls from configure stay quiet here because configure writes its own init line.
        if (changed && why != "configure") {
            log("switch", d.engine, "from=${GxNsNative.engineName(prev)} to=${GxNsNative.engineName(d.engine)} reason=${d.reason}")
            emit("switch", mapOf("from" to GxNsNative.engineName(prev), "to" to GxNsNative.engineName(d.engine)))
        }
    }

    /**
     * Runs on the ticker thread; each block below acts once per change, never per frame.
     */
    internal fun onTick() {
        val h = handle; if (h == 0L) return
        tick++
        // First/changed shape detection, logged once per shape (re)negotiation, never per frame.
        if (shapeSeq != shapeSeqLogged) {
            shapeSeqLogged = shapeSeq
            log("init", decided,
                "bands=$lastBands frames=$lastNumFrames cap=$lastCap direct=$lastDirect initRate=$initRate initCh=$initChannels tid=$audioTid process=${if (shapeReject == null) "yes" else "no reason=$shapeReject"} webrtc=${try { stateReader?.invoke() } catch (_: Throwable) { "unreadable" }}")
            // A rejected shape emits eng "off" with the reason "shape_" plus the rejection; emit
            // lets these keys override its defaults.
            shapeReject?.let {
                val r = "shape_$it"
                emit("init", mapOf("shapeReject" to it, "eng" to "off", "reason" to r))
            } ?: emit("init", mapOf("shapeReject" to null))
        }
        // watchdog → fallback decision
        if (watchdogTripped && !watchdogLogged) {
            watchdogLogged = true
            // only a Studio request has a lighter engine to fall back to
            if (requested == 2) applyDecision("watchdog")
            else log("watchdog", decided, "over=${watchdogConsecutive}x>${watchdogNs / 1000}us kept (nothing lighter)")
        }
        val st = statusBuf
        GxNsNative.nativeStatus(h, st)
        val active = st[1]
        val reasonName = if (st[3] != 0) GxNsNative.nativeReasonName(st[3]) else decidedReason
        // Each ladder step fires once per session and only for a Studio request; native reports it
        // through status slot 3.
        if (reasonName == "studio_slow" && !studioSlow && requested == 2) {
            studioSlow = true
            // The logged p95 comes from stats slot 10.
            GxNsNative.nativeStats(h, statsBuf)
            log("watchdog", 1,
                "studio_slow p95=${statsBuf[10]}us>budget=${studioP95BudgetUs}us window=${studioP95WindowMs}ms model=${studioEngine?.model?.id} -> rnnoise")
            applyDecision("studio_slow")
        }
        if (reasonName == "studio_suppress" && !studioSuppress && requested == 2) {
            studioSuppress = true
            log("watchdog", 1,
                "studio_suppress model=${studioEngine?.model?.id} -> rnnoise")
            applyDecision("studio_suppress")
        }
        // Changes are tracked only while status slot 2 is zero. The first change only records a
        // baseline, because lastActive starts at -1.
        if (st[2] == 0 && (active != lastActive || reasonName != lastReasonName)) {
            if (lastActive >= 0)
                log("active", active, "from=${GxNsNative.engineName(lastActive)} reason=$reasonName")
            lastActive = active; lastReasonName = reasonName
        }
        // summary every 10s
        if (tick % SUMMARY_EVERY_S == 0) summary(h)
    }

    /**
     * Native stats are reset after each summary, so each one covers the interval since the one
     * before. With no frames it returns before resetting.
     */
    private fun summary(h: Long) {
        GxNsNative.nativeStats(h, statsBuf)
        if (statsBuf[0] == 0) return // no frames since the last summary
        val cpu = processCpuPercent()
        val line = "p50=${statsBuf[1]} p95=${statsBuf[2]} p99=${statsBuf[3]} max=${statsBuf[4]} " +
            "over=${statsBuf[5]}${cpu?.let { " cpu=" + String.format(Locale.US, "%.1f", it) } ?: ""} " +
            "frames=${statsBuf[0]} underflows=${statsBuf[7]} switches=${statsBuf[9]} " +
            "errors=$processErrors music=${musicActive && musicBypassEnabled} " +
            "agcDb=${statusBuf[6] / 100.0} preDb=${statusBuf[7] / 100.0} " +
            "agcAppliedDb=${statusBuf[9] / 100.0} preAppliedDb=${statusBuf[8] / 100.0} " +
            "pauseAttDb=${statusBuf[10] / 100.0}"
        // Before any active engine is recorded, -1 is clamped to 0 for the log.
        log("summary", lastActive.coerceAtLeast(0), line)
        emit("summary", mapOf(
            "p50Us" to statsBuf[1], "p95Us" to statsBuf[2], "p99Us" to statsBuf[3],
            "maxUs" to statsBuf[4], "over" to statsBuf[5], "cpu" to cpu,
        ))
        GxNsNative.nativeResetStats(h)
    }

    /** Process CPU % over the last interval, from /proc/self/stat (best effort). */
    private fun processCpuPercent(): Double? {
        // Parsing starts after the last ')' because the command name may contain spaces or
        // parentheses; the +2 skips ") ". In the split, f[0] is field 3, so f[11] and f[12] are
        // fields 14 and 15. Example: 150 ticks over 10000 ms gives 150*10*100/10000 = 15.0. The
        // first call only records a baseline and returns null.
        return runCatching {
            val stat = File("/proc/self/stat").readText()
            val after = stat.substring(stat.lastIndexOf(')') + 2)
            val f = after.split(' ')
            val ticks = f[11].toLong() + f[12].toLong() // utime + stime (fields 14,15 overall)
            val now = SystemClock.elapsedRealtime()
            val t0 = cpuTicks0; val w0 = cpuWall0
            cpuTicks0 = ticks; cpuWall0 = now
            if (t0 < 0 || now <= w0) null
            else ((ticks - t0) * 10.0) * 100.0 / (now - w0) // ms of cpu / ms wall *100 (CLK_TCK=100)
        }.getOrNull()
    }

    /**
     * Without a context or Studio support it silently does nothing; the policy values are captured
     * before queuing.
     */
    private fun ensurePack() {
        val ctx = appContext ?: return
        if (!GxNsStudio.available(ctx)) return // silent best-effort
        val source = studioSource
        val download = studioDownload
        val url = studioPackUrl
        studioExec.execute {
            val t0 = SystemClock.elapsedRealtime()
            // A thrown error becomes the logged result instead of escaping the executor.
            val res = try { GxNsPack.ensure(ctx, source, download, url) } catch (e: Throwable) { "error: $e" }
            log("pack", decided, "ll=$res src=$source download=$download play=${GxNsPack.isPlayInstall(ctx)}", t0)
        }
    }

    /**
     * With no handle or no frame in flight, the engine is destroyed at once. Otherwise the studio
     * thread polls every 5 ms for up to 2 s and destroys the engine only if frames moved past the
     * snapshot; if none did, it is not destroyed.
     */
    private fun retire(e: GxNsStudio.Engine) {
        val g = inFlight.snapshot()
        if (handle == 0L || GxNsInFlight.idle(g)) {
            GxNsStudio.destroy(e); return
        }
        // wait (up to 2s) for in-flight frames to move past the snapshot before destroying
        studioExec.execute {
            val deadline = SystemClock.elapsedRealtime() + 2000
            while (!inFlight.advancedSince(g) && SystemClock.elapsedRealtime() < deadline) {
                try {
                    Thread.sleep(5L)
                } catch (_: InterruptedException) {
                    break
                }
            }
            if (inFlight.advancedSince(g)) GxNsStudio.destroy(e)
        }
    }

    /**
     * The runnable re-posts itself after each run, so ticks are about one second plus the work
     * apart, and a thrown tick does not stop the loop.
     */
    private fun startTicker() {
        if (ticker != null) return
        val thread = HandlerThread(TAG)
        thread.start()
        val h = Handler(thread.looper)
        ticker = h
        h.postDelayed(object : Runnable {
            override fun run() {
                try {
                    onTick()
                } catch (_: Throwable) {
                    // keep ticking
                }
                h.postDelayed(this, 1000L)
            }
        }, 1000L)
    }

    /**
     * Seeds batterySaver and thermalHot from current state, then listens for changes; a failed
     * registration is ignored and leaves only the initial value.
     */
    private fun watchPower() {
        val ctx = appContext ?: return
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        batterySaver = pm.isPowerSaveMode
        try {
            val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) {
                    val saver = pm.isPowerSaveMode
                    if (saver != batterySaver) {
                        batterySaver = saver
                        log("power", decided, "batterySaver=$saver")
                        applyDecision("battery_saver")
                    }
                }
            }
            // From API 33 the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                ctx.registerReceiver(r, filter)
            }
        } catch (_: Throwable) {
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                thermalHot = pm.currentThermalStatus >= 2
                // Thermal callbacks arrive on the main executor; status 2 and above counts as hot.
                pm.addThermalStatusListener(ctx.mainExecutor) { status ->
                    val hot = status >= 2  // THERMAL_STATUS_MODERATE+
                    if (hot != thermalHot) {
                        thermalHot = hot
                        log("power", decided, "thermalStatus=$status hot=$hot")
                        applyDecision("thermal")
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Common fields are set first, and putAll lets the extra map override them.
     */
    private fun emit(step: String, extra: Map<String, Any?>) {
        val sink = eventSink ?: return
        val event = HashMap<String, Any?>()
        event["step"] = step
        event["eng"] = GxNsNative.engineName(decided)
        event["reason"] = decidedReason
        event["route"] = route
        event["rate"] = procRate
        event.putAll(extra)
        try {
            sink(event)
        } catch (_: Throwable) {
        }
    }

    /**
     * Elapsed milliseconds are included only when a start time is passed.
     */
    private fun log(step: String, eng: Int, detail: String, t0: Long? = null) {
        val ms = t0?.let { SystemClock.elapsedRealtime() - it }
        gxNsLine(step, GxNsNative.engineName(eng), route, procRate, ms, detail)
    }
}
