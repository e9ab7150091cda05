/*
 * Runs one of many small jobs and picks the job by `kind`, casting `target` to the type that job
 * expects. Kinds 0, 1 and 2 repost themselves through a Handler with a delay, and kind 5 reposts
 * through `postOnAnimation`, so each forms a loop that goes on while it keeps reposting. Kind 7
 * drains a serial executor's queue through `drainRunnables`, sharing that executor's lock and
 * state field with whatever enqueues. Kind 17 works through queued messages and, once they run
 * out, posts a kind-16 runnable that wraps it. Kind 15 clears `target` on its first run.
 */
package app.tasks

import B.H0_2
import I4.t_2
import V1.o_2
import W.k_2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Window
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.A_2
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.gms.internal.play_billing.P_2
import com.google.android.gms.internal.play_billing.Q_2
import com.google.android.gms.internal.play_billing.S_2
import com.google.android.gms.internal.play_billing.Z_2
import com.google.android.gms.internal.play_billing.d0_2
import com.google.android.gms.internal.play_billing.h0_2
import com.google.android.gms.internal.play_billing.i0_2
import com.google.android.gms.internal.play_billing.s_2
import com.google.android.gms.tasks.TaskCompletionSource
import d7.p_2
import d7.q_2
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.TimeUnit
import k.F_2
import o.l
import p.z0_2
import app.render.FrameStats
import perf.GlUtil
import app.render.SharedHolder
import preview.TexturePreviewLayout
import r7.x_2
import thermal.BatteryThermalMonitor
import w3.H_2
import w3.v_2

/**
 * `target` is mutable and untyped, and its runtime type must match `kind`, or the cast in `run`
 * throws ClassCastException; any kind outside 0 to 24 falls through to the last branch.
 */
class TaskRunnable(
    var target: Any?,
    val kind: Int,
) : Runnable {

    // Drains the serial executor's queue on the current thread until it is empty.
    fun drainRunnables() {
        // Becomes true once this call has claimed the executor, so the run counter is bumped and
        // state 4 is set only once per drain, not once per task.
        var hasSetRunning = false
        // Collects interrupt flags that `Thread.interrupted` clears between tasks, so the flag can
        // be restored in the finally block after the drain.
        var interruptedDuringTask = false
        try {
            // Each pass takes the lock only to claim or fetch one task, then runs the task outside
            // the lock, so other threads can enqueue while it runs.
            while (true) {
                val executor = target as V.g_2
                val task: Runnable = synchronized(executor.a) {
                    if (!hasSetRunning) {
                        // State 4 means another drain already holds the executor, so this call
                        // returns without touching the queue.
                        if (executor.d == 4) {
                            return
                        }
                        executor.e += 1L
                        executor.d = 4
                        hasSetRunning = true
                    }
                    // An empty queue ends the run: `d` goes back to 1 under the same lock that
                    // guarded the poll, so no task can slip in between the check and the reset.
                    val next = executor.a.poll() as Runnable?
                    if (next == null) {
                        executor.d = 1
                        return
                    }
                    next
                }
                // Clears any interrupt left by the previous task before the next one runs, while
                // remembering that an interrupt happened.
                interruptedDuringTask = interruptedDuringTask or Thread.interrupted()
                try {
                    task.run()
                } catch (e: RuntimeException) {
                    task.toString()
                }
            }
        } finally {
            // Puts back an interrupt that was cleared during the drain, so callers up the stack
            // still see it.
            if (interruptedDuringTask) {
                Thread.currentThread().interrupt()
            }
        }
    }

    override fun run() {
        when (kind) {
        0 -> {
            // Polls the player: a changed index from `w()` triggers `onItemChanged`. With `K()`
            // equal to 2 it polls again in 200 ms; with 3 it waits 500 ms when `J()` is true and
            // 1000 ms otherwise. Any other state, or a null player, posts nothing and ends the
            // loop.
            val b = target as PlaybackMonitor
            val handler = b.handler
            val d = b.player
            
            if (d != null) {
                if (d.w() != b.trackedIndex) {
                    b.onItemChanged()
                }

                when (b.player.K()) {
                    2 -> handler.postDelayed(this, 200L)
                    3 -> {
                        if (b.player.J()) {
                            handler.postDelayed(this, 500L)
                        } else {
                            handler.postDelayed(this, 1000L)
                        }
                    }
                }
            }
        }
        1 -> {
            val b = target as FrameStats
            // Every accumulator is read and reset with `getAndSet` so each tick covers exactly one
            // interval; for counters whose value is not needed, the reset is the only reason for
            // the call.
            b.cameraFrameCount.getAndSet(0)
            b.droppedFrameCount.getAndSet(0)
            b.skippedFrameCount.getAndSet(0)
            // `maxOf(1, …)` keeps the divisor nonzero: 4500 µs summed over 3 jobs gives 4500 /
            // 1000 / 3 = 1.5 ms, and 0 jobs divides by 1 instead of 0.
            val directJobs = maxOf(1, b.directJobCount.getAndSet(0))
            val directJobMeanMs = b.directJobSumUs.getAndSet(0L) / 1000.0 / directJobs
            val directPostMeanMs = b.directPostSumUs.getAndSet(0L) / 1000.0 / directJobs
            val directPostMaxMs = b.directJobMaxUs.getAndSet(0L) / 1000.0
            b.analysisDropCount.getAndSet(0)
            val thermalLevel = b.thermalLevel.getAndSet(0)
            val thermalStatus = b.thermalStatus.getAndSet(0)
            b.renderDropCount.getAndSet(0)
            // Keeps only the five newest thermal statuses, dropping the oldest from the front.
            b.thermalHistory.addLast(thermalStatus)
            while (b.thermalHistory.c() > 5) {
                b.thermalHistory.removeFirst()
            }
            // Beklemeye alma: 5 örnekte tümü >=20 → bekleme; kaldırma: 5 örnekten herhangi biri <16
            if (b.thermalHistory.c() >= 5) {
                if (!b.thermalHold) {
                    var allHot = true
                    for (s in b.thermalHistory) {
                        if (s < 20) {
                            allHot = false
                            break
                        }
                    }
                    if (allHot) {
                        b.thermalHold = true
                    }
                } else {
                    var anyCool = false
                    for (s in b.thermalHistory) {
                        if (s < 16) {
                            anyCool = true
                            break
                        }
                    }
                    if (anyCool) {
                        b.thermalHold = false
                    }
                }
            }
            val liveCount = b.latencyCount.getAndSet(0)
            val pipelineSumNs = b.halLatencySumNs.getAndSet(0L)
            val pipelineMaxNs = b.halLatencyMaxNs.getAndSet(0L)
            val notifySumNs = b.notifyLatencySumNs.getAndSet(0L)
            val notifyMaxNs = b.notifyLatencyMaxNs.getAndSet(0L)
            val previewSumNs = b.renderLatencySumNs.getAndSet(0L)
            val previewMaxNs = b.renderLatencyMaxNs.getAndSet(0L)
            // Reads up to the 256 newest entries of a 256-slot ring, masking indices with 255 so
            // they wrap: write index 10 with 20 samples gives base (10 − 20) & 255 = 246, so it
            // reads slots 246 to 255 and then 0 to 9.
            val pIdx = minOf(liveCount, 256)
            val pipelineP95Ms: Double
            if (pIdx > 0) {
                val base = (b.latencyWriteIndex.get() - pIdx) and 255
                for (i in 0 until pIdx) {
                    b.latencyScratch[i] = b.latencyRing[(base + i) and 255]
                }
                Arrays.sort(b.latencyScratch, 0, pIdx)
                // Takes the ceiling of 95 % of the count, minus one, as a sorted index: 20 samples
                // give (1900 + 99) / 100 − 1 = 18, and 1 sample gives 0. The value is divided by
                // 1e6 to turn ns into ms.
                val k = minOf(pIdx - 1, (pIdx * 95 + 99) / 100 - 1)
                pipelineP95Ms = b.latencyScratch[k.coerceAtLeast(0)] / 1.0E6
            } else {
                pipelineP95Ms = 0.0
            }
            val renderFrames = b.coalescedFrames.getAndSet(0)
            b.renderLatencySampleCount.getAndSet(0)
            // Each 64-bin histogram is read for its percentiles and then zeroed bin by bin, so the
            // next tick starts empty.
            val onLatMed = b.percentile(b.renderLatencyHistogram, 50.0)
            val onLatP95 = b.percentile(b.renderLatencyHistogram, 95.0)
            for (i in 0 until 64) b.renderLatencyHistogram.set(i, 0)
            b.tierFrames.getAndSet(0)
            val rcMs = b.tierExact.getAndSet(0)
            val rcWarpMs = b.tierInterp.getAndSet(0)
            val rcSmoothMs = b.tierClamp.getAndSet(0)
            val rcComposite = b.tierFallback.getAndSet(0)
            val rcStickerMs = b.tierMissing.getAndSet(0)
            val rcDrawMs = b.rawExact.getAndSet(0)
            val rcBlitMs = b.rawInterp.getAndSet(0)
            val rcSwapMs = b.rawClamp.getAndSet(0)
            val rcFallbackMs = b.rawFallback.getAndSet(0)
            // Share of the last two tier counters in the five-tier total: counts 90, 5, 3, 1, 1
            // give (1 + 1) × 100 / 100 = 2.0; an empty interval gives 0.0.
            val rcTierTotal = rcMs + rcWarpMs + rcSmoothMs + rcComposite + rcStickerMs
            b.fallbackPct = if (rcTierTotal > 0)
                (rcComposite + rcStickerMs) * 100.0 / rcTierTotal else 0.0
            b.statsTicks++
            b.percentile(b.pointerHistogram, 50.0)
            b.percentile(b.pointerHistogram, 95.0)
            for (i in 0 until 64) b.pointerHistogram.set(i, 0)
            b.pointerSampleCount.getAndSet(0)
            val regErrN = b.previewRegErrCount.getAndSet(0)
            val regErrSum = b.previewRegErrSum.getAndSet(0L)
            val anSplitP50 = b.percentile(b.analysisRegErrHistogram, 50.0)
            val anSplitP95 = b.percentile(b.analysisRegErrHistogram, 95.0)
            for (i in 0 until 64) b.analysisRegErrHistogram.set(i, 0)
            // A negative percentile means no data and is stored as −1; otherwise the bin index is
            // scaled by 0.25, so bin 10 becomes 2.5.
            b.regErrAnalysisP50 = if (anSplitP50 < 0) -1.0f else anSplitP50 * 0.25f
            b.regErrAnalysisP95 = if (anSplitP95 < 0) -1.0f else anSplitP95 * 0.25f
            b.regErrPreviewMean = if (regErrN > 0)
                regErrSum / 1000.0f / regErrN else -1.0f  // ortalama µs→ms; örnek yoksa −1
            val epResiduals = b.percentile(b.residualHistogram, 50.0)
            b.percentile(b.residualHistogram, 95.0)
            for (i in 0 until 64) b.residualHistogram.set(i, 0)
            val facePts = b.pairCount.getAndSet(0)
            val faceMaxPts = b.exactMatchCount.getAndSet(0)
            val faceRegions = b.skippedCoalescedCount.getAndSet(0)
            val emaErrSum = b.streamOffsetSumNs.getAndSet(0L)
            // Max and min are reset to the opposite extremes, so the first sample of the next
            // interval replaces both.
            val histMaxVal = b.streamOffsetMaxNs.getAndSet(Long.MIN_VALUE)
            val histMinVal = b.streamOffsetMinNs.getAndSet(Long.MAX_VALUE)
            val streamP95 = b.percentile(b.streamOffsetHistogram, 95.0)
            for (i in 0 until 64) b.streamOffsetHistogram.set(i, 0)
            // The mean divides by `exactMatchCount`, not by `pairCount`, then converts ns to ms.
            b.streamOffsetMeanMs = if (faceMaxPts > 0) emaErrSum / faceMaxPts / 1_000_000.0 else 0.0
            // Converts the p95 bin with 4 × bin − 64, so bin 20 gives 16; no data gives −1.
            b.streamOffsetP95Ms = if (streamP95 < 0) -1L else 4L * streamP95 - 64
            // 45 exact matches out of 50 pairs gives 90.0; no pairs gives 0.0.
            b.exactMatchPct = if (facePts > 0) faceMaxPts * 100.0 / facePts else 0.0
            val hal = b.totalLatencySumNs.getAndSet(0L)
            val motion = b.totalLatencyMaxNs.getAndSet(0L)
            var p0Hal = 0.0; var p0Notify = 0.0; var p0Render = 0.0; var p0Total = 0.0
            // All four stage means share `latencyCount` as divisor, including the sum read into
            // `hal`.
            if (liveCount > 0) {
                p0Hal = pipelineSumNs / liveCount / 1e6
                p0Notify = notifySumNs / liveCount / 1e6
                p0Render = previewSumNs / liveCount / 1e6
                p0Total = hal / liveCount / 1e6
            }
            
            val analysisN = b.analysisCount.getAndSet(0)
            val analysisMeanNs = b.analysisSumNs.getAndSet(0L)
            val analysisMaxNs = b.analysisMaxNs.getAndSet(0L)
            // `Long / Int` divides as integers before the conversion to ms, so 1,000,001 ns over 2
            // samples gives 500,000 and then 0.5.
            val analysisMeanMs = if (analysisN > 0) analysisMeanNs / analysisN / 1e6 else 0.0
            val analysisMaxMs = analysisMaxNs / 1e6
            
            val jpegN = b.submitCount.getAndSet(0)
            val jpegMeanNs = b.submitSumNs.getAndSet(0L)
            val jpegMaxNs = b.submitMaxNs.getAndSet(0L)
            val jpegMeanMs = if (jpegN > 0) jpegMeanNs / jpegN / 1e6 else 0.0
            val jpegMaxMs = jpegMaxNs / 1e6
            
            val ltN = b.landmarkAgeCount.getAndSet(0)
            val ltAgeMeanNs = b.landmarkAgeSumMs.getAndSet(0L)
            val ltAgeMaxNs = b.landmarkAgeMaxMs.getAndSet(0L)
            val ltAgeMinNs = b.landmarkAgeMinMs.getAndSet(Long.MAX_VALUE)
            val ltAgeMeanMs = if (ltN > 0) ltAgeMeanNs.toDouble() / ltN else 0.0
            b.landmarkAgeMax = if (ltN > 0) ltAgeMaxNs else 0L
            b.landmarkAgeMin = if (ltN > 0) ltAgeMinNs else 0L
            
            val mvN = b.maskCount.getAndSet(0)
            val mvMeanNs = b.maskSumNs.getAndSet(0L)
            val mvMaxNs = b.maskMaxNs.getAndSet(0L)
            val mvMeanMs = if (mvN > 0) mvMeanNs / mvN / 1e6 else 0.0
            val mvMaxMs = mvMaxNs / 1e6
            
            val smN = b.smoothCount.getAndSet(0)
            val smMeanNs = b.smoothSumNs.getAndSet(0L)
            val smMaxNs = b.smoothMaxNs.getAndSet(0L)
            val smMeanMs = if (smN > 0) smMeanNs / smN / 1e6 else 0.0
            val smMaxMs = smMaxNs / 1e6
            
            val cmN = b.compositeCount.getAndSet(0)
            val cmMeanNs = b.compositeSumNs.getAndSet(0L)
            val cmMaxNs = b.compositeMaxNs.getAndSet(0L)
            val cmMeanMs = if (cmN > 0) cmMeanNs / cmN / 1e6 else 0.0
            val cmMaxMs = cmMaxNs / 1e6
            
            val wpN = b.warpGpuCount.getAndSet(0)
            val wpMeanNs = b.warpGpuSumNs.getAndSet(0L)
            val wpMaxNs = b.warpGpuMaxNs.getAndSet(0L)
            val wpMeanMs = if (wpN > 0) wpMeanNs / wpN / 1e6 else 0.0
            val wpMaxMs = wpMaxNs / 1e6
            
            val wcN = b.warpCpuCount.getAndSet(0)
            val wcMeanNs = b.warpCpuSumNs.getAndSet(0L)
            val wcMaxNs = b.warpCpuMaxNs.getAndSet(0L)
            val wcMeanMs = if (wcN > 0) wcMeanNs / wcN / 1e6 else 0.0
            val wcMaxMs = wcMaxNs / 1e6
            
            // The fold scale minimum restarts at 1.0 and the three warp section sums restart at 0.
            // Their logged averages divide by the warp CPU count `wcN`.
            val pfoldReadyMin = b.foldScaleMin
            b.foldScaleMin = 1.0
            val warpLayoutNs = b.warpSectionNs[0]
            val warpFieldsNs = b.warpSectionNs[1]
            val warpGuardNs = b.warpSectionNs[2]
            for (i in 0 until 3) b.warpSectionNs[i] = 0L
            
            val stN = b.stickerCount.getAndSet(0)
            val stMeanNs = b.stickerSumNs.getAndSet(0L)
            val stMaxNs = b.stickerMaxNs.getAndSet(0L)
            val stMaxMs = stMaxNs / 1e6
            val stSumMs = if (stN > 0) stMeanNs / stN / 1e6 else 0.0
            // The GPU total adds the smooth, composite, mask, warp GPU and sticker means for this
            // interval.
            val totalGpu = smMeanMs + cmMeanMs + mvMeanMs + wpMeanMs + stSumMs
            b.gpuTotalMs = totalGpu

            b.lastThermalLevel = thermalLevel
            b.lastThermalStatus = thermalStatus

            // The glThread and forehead accumulators and both reg-err sample counters are reset
            // only inside this branch, so with logging off they keep growing across ticks.
            if (SharedHolder.logEnabled) {
                GlUtil.log(3, "directJobMs(mean/post/max)=%.1f/%.1f/%.1f ", directJobMeanMs, directPostMeanMs, directPostMaxMs)
                GlUtil.log(4, "latencyMs(hal/notify/render/total mean)=%.1f/%.1f/%.1f/%.1f ", p0Hal, p0Notify, p0Render, p0Total)
                GlUtil.log(4, "latencyMaxMs(hal/notify/render/total)=%.1f/%.1f/%.1f/%.1f ", pipelineMaxNs/1e6, notifyMaxNs/1e6, previewMaxNs/1e6, motion/1e6)
                GlUtil.log(2, "analysisCpuMs(mean/max,n=$analysisN)=%.2f/%.2f analysisRes=${b.analysisRes} previewRes=${b.previewRes} ", analysisMeanMs, analysisMaxMs)
                GlUtil.log(2, "submitToResultMs(mean/max,n=$jpegN)=%.2f/%.2f ", jpegMeanMs, jpegMaxMs)
                GlUtil.log(3, "landmarkAgeMs(mean/min/max,n=$ltN)=%.1f/%d/%d ", ltAgeMeanMs, b.landmarkAgeMin, b.landmarkAgeMax)
                GlUtil.log(2, "maskGpuMs(mean/max,n=$mvN)=%.4f/%.4f budget=0.5 ", mvMeanMs, mvMaxMs)
                val gtN = b.glThreadCount.getAndSet(0)
                val gtMeanNs = b.glThreadSumNs.getAndSet(0L)
                val gtMaxNs = b.glThreadMaxNs.getAndSet(0L)
                GlUtil.log(2, "glThreadCpuMs(mean/max,n=$gtN)=%.2f/%.2f ", if (gtN > 0) gtMeanNs / gtN / 1e6 else 0.0, gtMaxNs / 1e6)
                val fhN = b.foreheadCount.getAndSet(0)
                val fhMeanNs = b.foreheadSumNs.getAndSet(0L)
                val fhMaxNs = b.foreheadMaxNs.getAndSet(0L)
                GlUtil.log(2, "foreheadGpuMs(mean/max,n=$fhN)=%.4f/%.4f ", if (fhN > 0) fhMeanNs / fhN / 1e6 else 0.0, fhMaxNs / 1e6)
                GlUtil.log(2, "warpGpuMs(mean/max,n=$wpN)=%.4f/%.4f budget=1.5 ", wpMeanMs, wpMaxMs)
                GlUtil.log(3, "warpCpuMs(mean/max,n=${wcN})=%.3f/%.3f foldScaleMin=%.3f ", wcMeanMs, wcMaxMs, pfoldReadyMin)
                GlUtil.log(3, "warpSecMs(layout/fields/guard)=%.2f/%.2f/%.2f ",
                    if (wcN > 0) warpLayoutNs / wcN / 1e6 else 0.0,
                    if (wcN > 0) warpFieldsNs / wcN / 1e6 else 0.0,
                    if (wcN > 0) warpGuardNs / wcN / 1e6 else 0.0)
                GlUtil.log(2, "smoothGpuMs(mean/max,n=$smN)=%.4f/%.4f budget=3.0 ", smMeanMs, smMaxMs)
                GlUtil.log(2, "compositeGpuMs(mean/max,n=$cmN)=%.4f/%.4f budget=3.0 ", cmMeanMs, cmMaxMs)
                GlUtil.log(2, "stickerGpuMs(mean/max,n=$stN)=%.4f/%.4f ", stSumMs, stMaxMs)
                val p95 = x_2.S(b.thermalHistory)
                GlUtil.log(1, "renderPipelineP95Ms=%.1f coalescedFps=$renderFrames ", pipelineP95Ms)
                GlUtil.log(3, "streamOffsetMs(analysis-preview,mean/min/max/p95,n=$faceMaxPts)=%.1f/%.1f/%.1f/${b.streamOffsetP95Ms} ",
                    b.streamOffsetMeanMs,
                    if (faceMaxPts > 0) histMinVal / 1e6 else 0.0,
                    if (faceMaxPts > 0) histMaxVal / 1e6 else 0.0)
                GlUtil.log(1, "exactMatchPct=%.1f (pairs=$facePts skippedCoalesced=$faceRegions) ", b.exactMatchPct)
                b.analysisRegErrSamples.getAndSet(0)
                b.previewRegErrSamples.getAndSet(0)
                GlUtil.log(3, "regErrAnalysisPx(p50/p95,n=$regErrN)=%.2f/%.2f regErrPreviewPxMean=%.2f",
                    b.regErrAnalysisP50, b.regErrAnalysisP95, b.regErrPreviewMean)
                val warmedUp = b.warmedUp
                GlUtil.log(1, " rawTiers(exact/interp/clamp/fallback)=$rcDrawMs/$rcBlitMs/$rcSwapMs/$rcFallbackMs warmupEma=%.3f warmedUp=$warmedUp", b.warmupEma)
                p95.toString()
            }
            // Runs after every field above has been updated, so the callback sees this interval's
            // values.
            val f = b.onStats
            f?.invoke()
            // Reposts once a second while `running` is true; clearing it stops the loop after the
            // current tick.
            if (b.running) {
                b.handler.postDelayed(this, 1000L)
            }
        }
        2 -> {
            // Runs every 250 ms. An IllegalStateException from `update` is dropped so the loop
            // survives it; throttle logic runs only when `throttleState` exists.
            val b = target as BatteryThermalMonitor
            try { b.update() } catch (e: IllegalStateException) {}
            val ctx = b.context
            val fc = b.frameCounter
            val am = b.throttleState
            if (am != null) {
                val now = SystemClock.elapsedRealtime()
                // The first tick only records a time and frame baseline. Later ticks sample once
                // at least 1000 ms have passed: 75 frames over 1250 ms gives 60 fps.
                if (b.lastSampleAt == 0L) { b.lastSampleAt = now; b.lastSampleFrames = fc.get() }
                else {
                    val dt = now - b.lastSampleAt
                    if (dt >= 1000L) {
                        val nowFrames = fc.get()
                        val fps = (nowFrames - b.lastSampleFrames) * 1000f / dt
                        b.lastSampleAt = now; b.lastSampleFrames = nowFrames

                        // Registering a null receiver for this sticky broadcast returns the last
                        // battery intent. The temperature extra is in tenths of a degree, so 412
                        // becomes 41.2; a missing intent gives −1.
                        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                        val tempC = bat?.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, -10)?.let { it / 10f } ?: -1f
                        // Thermal status exists only from API 29; older devices count as status 0.
                        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus else 0
                        
                        val wasMitigating = am.throttled
                        var reason = "heat"
                        // `startedAt` is set on the first sampling tick and starts a 10 s grace
                        // period before slowness is judged.
                        if (am.startedAt < 0) am.startedAt = now

                        // Heat starts throttling at once. Slowness must hold without a break for 8
                        // s, since `slowSince` resets to −1 on any tick that is not slow: with
                        // target 30, 26 fps is slow but 27 is not.
                        val hot = thermal >= 2 || tempC >= 41f
                        if (!wasMitigating) {
                            val shouldStart = now - am.startedAt >= 10000L && fps > 0f && fps < am.targetFps - 3
                            val since = if (shouldStart) (if (am.slowSince < 0) now else am.slowSince) else -1L
                            am.slowSince = since
                            if (hot || (since >= 0 && now - since >= 8000L)) {
                                if (!hot) reason = "slow"
                                am.throttled = true; am.reason = reason; am.slowSince = -1; am.coolSince = -1
                            }
                        } else if (!am.pinned && !am.recovered && am.reason == "heat") {
                            val shouldClear = thermal == 0 && 0f <= tempC && tempC <= 38f
                            val since = if (shouldClear) (if (am.coolSince < 0) now else am.coolSince) else -1L
                            am.coolSince = since
                            if (since >= 0 && now - since >= 120000L) { am.recovered = true; am.throttled = false; am.reason = "cooled"; am.slowSince = -1; am.coolSince = -1 }
                        }
                        val mitigate = am.throttled
                        // `applyThrottle` runs only on a change of state, not on every sample.
                        if (mitigate != wasMitigating) { b.throttleReason = am.reason; b.applyThrottle(mitigate, true) }
                    }
                }
            }
            b.handler.postDelayed(this, 250L)
        }
        3 -> {
            val b = target as TexturePreviewLayout
            // Detaches the listener before dropping the view reference and removing the children.
            b.textureView?.surfaceTextureListener = null
            b.textureView = null
            b.removeAllViews()
        }
        4 -> (target as E7.a_2).invoke()
        5 -> {
            // `o` keeps the animation loop alive. On the first tick, `m` seeds the timing fields
            // with `h` at 0.5. The loop stops once `g` is set and `i` ms have passed since then,
            // or once `e()` returns false.
            val b = target as O0.c_2
            val view = b.c
            val a = b.a
            if (!b.o) return
            
            if (b.m) {
                b.m = false
                a.e = AnimationUtils.currentAnimationTimeMillis()
                a.g = -1L
                a.f = a.e
                a.h = 0.5f
            }
            
            val l = a.g
            if ((l > 0 && AnimationUtils.currentAnimationTimeMillis() > l + a.i) || !b.e()) {
                b.o = false
                return
            }
            
            // Sends one synthesized ACTION_CANCEL to the view, only while `n` is set, and recycles
            // the event afterwards.
            if (b.n) {
                b.n = false
                val eventTime = SystemClock.uptimeMillis()
                val cancel = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0)
                view.onTouchEvent(cancel)
                cancel.recycle()
            }
            
            if (a.f == 0L) {
                throw RuntimeException("Cannot compute scroll delta before calling start()")
            }
            
            val now = AnimationUtils.currentAnimationTimeMillis()
            val f = a.a(now)
            val d2 = now - a.f
            a.f = now
            
            // The factor 4f(1 − f) peaks at 1 when f is 0.5, so with 16 ms elapsed and `a.d` at
            // 0.5 the list scrolls by 16 × 1 × 0.5 = 8.
            val c = (d2 * (f * 4.0f + -4.0f * f * f) * a.d).toInt()
            b.q.scrollListBy(c)
            
            // Reschedules for the next animation frame, continuing until one of the stop checks
            // above returns.
            view.postOnAnimation(this)
        }
        6 -> {
            val b = target as H0_2
            // `getAndSet(null)` takes the pending value atomically, so the callback is removed
            // only by the path that actually took the value.
            val ev = (b.d as V.c_2).a.getAndSet(null)
            if (ev != null) (b.b as Handler).removeCallbacks(b.d as V.c_2)
        }
        7 -> {
            // If draining throws an Error, `d` is reset to 1 under the queue lock so the executor
            // is not left in state 4 before the Error propagates.
            try { drainRunnables() } catch (e: Error) {
                synchronized((target as V.g_2).a) { (target as V.g_2).d = 1 }
                throw e
            }
        }
        8 -> (target as o_2).onLoaderReleased()
        9 -> (target as t_2).cancel(true)
        10 -> {
            val b = target as k_2
            b.b = null
            b.a = null
        }
        11 -> {
            var resultToDeliver: Any? = null
            // The pending value is swapped for `A_2.k` under the lock, then handed to `k` outside
            // the lock.
            synchronized((target as A_2).a) {
                resultToDeliver = (target as A_2).f
                (target as A_2).f = A_2.k
            }
            (target as A_2).k(resultToDeliver)
        }
        12 -> {
            // Only states 1 and 2 go on, and state 1 cancels the running animator first. The code
            // then sets state 3 and animates from the current value to 0 over 500 ms.
            val b = target as androidx.recyclerview.widget.k_2
            val a = b.z
            val b2 = b.A
            when (b2) {
                1, 2 -> if (b2 == 1) { a.cancel() } else {}
                else -> return
            }
            b.A = 3
            a.setFloatValues(a.animatedValue as Float, 0.0f)
            a.duration = 500
            a.start()
        }
        13 -> {
            // Acts only when `t` is set and no layout is pending: it requests a layout if `r` is
            // false, sets `v` if `w` is true, and calls `j()` otherwise.
            val b = target as RecyclerView
            if (b.t && !b.isLayoutRequested) {
                if (!b.r) {
                    b.requestLayout()
                } else if (b.w) {
                    b.v = true
                } else {
                    b.j()
                }
            }
        }
        14 -> {
            val b = target as StaggeredGridLayoutManager
            b.s0()
        }
        15 -> {
            // `target` is cleared once the inner future is read, so a repeat run finds null and
            // does nothing; the no-arg constructor also leaves it null.
            val b = target as i0_2?
            if (b != null) {
                val localSurface = b.h

                if (localSurface != null) {
                    target = null

                    // When the inner future is done, its result is installed with a
                    // compare-and-set from null, so an outcome already set on `b` is kept. A P_2
                    // value passes its flag on to cancel the inner future.
                    if (localSurface.isDone) {
                        var value = b.a
                        if (value == null) {
                            if (localSurface.isDone) {
                                val result = i0_2.g(localSurface)
                                if (Z_2.g.D(b, null, result)) {
                                    i0_2.i(b)
                                }
                                return
                            }
                            val setFuture = Q_2(b, localSurface)
                            if (Z_2.g.D(b, null, setFuture)) {
                                try {
                                    localSurface.a(setFuture, d0_2.INSTANCE)
                                } catch (t: Throwable) {
                                    // If wrapping the Throwable itself fails, S_2.b is used
                                    // instead. The compare-and-set replaces only the pending
                                    // `setFuture`, so a result set by then is kept.
                                    val failure = try {
                                        S_2(t)
                                    } catch (e: Exception) {
                                        S_2.b
                                    } catch (e: Error) {
                                        S_2.b
                                    }
                                    Z_2.g.D(b, setFuture, failure)
                                }
                                return
                            }
                            value = b.a
                        }
                        // Propagate cancellation
                        if (value is P_2) {
                            localSurface.cancel(value.a)
                        }
                    } else {
                        // Here the inner future is not done, so this is a timeout. The delay is
                        // included only when the timer fired more than 10 ms off schedule, e.g.
                        // −25 ms gives 25.
                        try {
                            val delayNs = b.i
                            b.i = null
                            var message = "Timed out"
                            val fullMessage = try {
                                if (delayNs != null) {
                                    val delayedMs = Math.abs(delayNs.getDelay(TimeUnit.MILLISECONDS))
                                    if (delayedMs > 10L) {
                                        message = "Timed out (timeout delayed by $delayedMs ms after scheduled time)"
                                    }
                                }
                                "$message: $localSurface"
                            } catch (t: Throwable) {
                                // If building the message throws, the outer future still fails
                                // with the short message before the throwable is rethrown.
                                val failure = h0_2(message)
                                if (Z_2.g.D(b, null, S_2(failure))) {
                                    i0_2.i(b)
                                }
                                throw t
                            }
                            val failure = h0_2(fullMessage)
                            val maybeSetFuture = Z_2.g.D(b, null, S_2(failure))
                            if (maybeSetFuture) {
                                i0_2.i(b)
                            }
                        } finally {
                            // Cancels the inner future in every case of the timeout path,
                            // including when the message code throws.
                            localSurface.cancel(true)
                        }
                    }
                }
            }
        }
        16 -> {
            // `target` is the kind-17 runnable, so its own target holds the messaging object whose
            // `d()` runs on the handler.
            val txnHandler = target as TaskRunnable
            val messaging = txnHandler.target as s_2
            (messaging.d as io.flutter.plugins.firebase.messaging.a_2).d()
        }
        17 -> {
            // Work from `helper.c` comes first, with a SecurityException from `dequeueWork`
            // treated as no work. Then the first item of the `e` list is taken under its lock.
            // Each item is passed to `c` and then finished with `a()`.
            while (true) {
                val b = target as s_2
                val endTxn = b.d as io.flutter.plugins.firebase.messaging.a_2
                val helper = endTxn.a
                var toDo: p_2? = null
                if (helper != null) {
                    val workItem = synchronized(helper.b) {
                        val params = helper.c
                        if (params != null) {
                            try {
                                params.dequeueWork()
                            } catch (e: SecurityException) {
                                null
                            }
                        } else {
                            null
                        }
                    }
                    if (workItem != null) {
                        // Sets the class loader for the intent's extras before anything reads
                        // them.
                        workItem.intent.setExtrasClassLoader(helper.a.classLoader)
                        toDo = q_2(helper, workItem)
                    }
                }
                if (toDo == null) {
                    toDo = synchronized(endTxn.e) {
                        if (endTxn.e.size > 0) endTxn.e.removeAt(0) as p_2 else null
                    }
                }

                if (toDo == null) {
                    // Queue drained; report completion on the handler
                    (b.c as Handler).post(TaskRunnable(this, 16))
                    return
                }
                // Process the current message
                val intent = toDo.intent
                endTxn.c(intent)
                toDo.a()
            }
        }
        18 -> {
            val b = target as TaskCompletionSource<*>
            val e1 = IOException("TIMEOUT")
            // `trySetException` does nothing once the task is complete, so a timeout that fires
            // after a result has no effect.
            b.trySetException(e1)
        }
        19 -> {
            val b = target as j1.e_2
            // Skipped when `b.h.a` is null.
            b.h.a?.signalEndOfInputStream()
        }
        20 -> {
            val b = target as j1.h_2
            // Any Exception from `d()` is dropped.
            try { b.d() } catch (e: Exception) {}
        }
        21 -> {
            // `w()` and `v()` bracket the rebuild, and `v()` runs in finally even if a callback
            // throws. The menu ends up empty when either callback returns false; `onPreparePanel`
            // runs only if creation succeeded.
            val b = target as F_2
            val callback = b.b
            val menuObj = b.v()
            val listBuilderMenu = menuObj as? l
            listBuilderMenu?.w()
            try {
                menuObj.clear()
                if (!callback.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menuObj) || !callback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menuObj)) {
                    menuObj.clear()
                }
            } finally {
                listBuilderMenu?.v()
            }
        }
        22 -> {
            val b = target as z0_2
            // Clears `l` and then recomputes the drawable state.
            b.l = null
            b.drawableStateChanged()
        }
        23 -> {
            val b = target as Toolbar
            b.u()
        }
        24 -> {
            val b = target as v_2
            val builder = b.d
            builder.I(0)
            val server = H_2.k
            builder.H(24, server)
            b.d(server)
        }
        else -> {
            // Every kind above 24 ends up here. Under the lock, when `b()` holds, `d()` runs; if
            // `b()` still holds after that, `c` becomes 1 and `e()` runs. The built string is
            // discarded.
            val b = target as z4.a_2
            synchronized(b.a) {
                if (b.b()) {
                    "${b.j} ** IS FORCE-RELEASED ON TIMEOUT **"
                    b.d()
                    if (b.b()) {
                        b.c = 1
                        b.e()
                    }
                }
            }
        }
        }
    }
    /**
     * Builds a kind-15 job with no target, which does nothing unless `target` is set before it
     * runs.
     */
    constructor() : this(null, 15)
    /**
     * Builds a kind-4 job that only calls `invoke` on the given object.
     */
    constructor(a: E7.a_2) : this(a, 4)
}
