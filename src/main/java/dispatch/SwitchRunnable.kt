/*
 * Runs one of many small jobs, picked by the integer kind, on a target stored as Any and cast to
 * whatever type that kind needs. A target of the wrong type for its kind throws ClassCastException
 * when run. Some kinds post themselves again to keep a loop going: player polling, the one-second
 * stats report, the 250 ms exposure update and the per-frame auto-scroll step. Kind 17 drains
 * pending work and, once nothing is left, posts a new kind-16 SwitchRunnable that wraps this one.
 * Kind 7 empties a serial task queue through runQueuedTasks. Any kind outside 0 to 24 reaches the
 * final wake-lock branch.
 */
package dispatch

import actionbar.ToolbarMenuHost
import android.app.job.JobWorkItem
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.A_2
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.recyclerview.widget.k_2
import async.PendingOperation
import autoscroll.AutoScroller
import queue.PendingTaskOwner
import com.google.android.gms.internal.play_billing.P_2
import com.google.android.gms.internal.play_billing.Q_2
import com.google.android.gms.internal.play_billing.S_2
import com.google.android.gms.internal.play_billing.Z_2
import com.google.android.gms.internal.play_billing.d0_2
import com.google.android.gms.internal.play_billing.h0_2
import com.google.android.gms.internal.play_billing.i0_2
import com.google.android.gms.internal.play_billing.s_2
import com.google.android.gms.tasks.TaskCompletionSource
import app.effects.FaceExposureController
import encoder.SurfaceRecorder
import encoder.VideoEncoder
import io.flutter.plugins.firebase.messaging.a_2
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min
import load.LoadError
import load.LoadRequest
import media.LoaderOwner
import menu.MenuModel
import popup.HoverListView
import queue.PendingRunnable
import queue.SerialTaskQueue
import app.render.CaptureStats
import app.render.FlagHolder
import render.PerfLog
import saver.SaverModeMapping
import zalrelin.player.VapView
import wakelock.TimedWakeLock
import work.ApplyTask
import work.JobWorkItemTask

/**
 * target is a var because the kind-15 branch sets it to null after its first use. kind is fixed at
 * construction and checked on every run.
 */
class SwitchRunnable(var target: Any?, val kind: Int) : Runnable {

    /**
     * Kind 15 with a null target returns right away from its branch, so this form does nothing
     * until target is assigned.
     */
    constructor() : this(null, 15)

    /**
     * Wraps a plain lambda as kind 4, which just invokes it.
     */
    constructor(action: () -> Unit) : this(action, 4)

    /**
     * Each kind casts target before using it. Kind 16 expects another SwitchRunnable as its
     * target, not the object that SwitchRunnable holds.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Polls the player and reposts itself on the monitor's handler. Nothing reposts
                // when player is null or its state is neither 2 nor 3, so either case ends the
                // loop until something posts this runnable again.
                val monitor = target as PlaybackMonitor

                val handler = monitor.handler
                val player = monitor.player
                if (player != null) {
                    // update runs only when the current index differs from lastIndex.
                    if (player.currentIndex() != monitor.lastIndex) {
                        monitor.update()
                    }
                    val state: Int =
                        monitor.player!!.playbackState()
                    when (state) {
                        // In state 2 the poll repeats every 200 ms. In state 3 it repeats every
                        // 500 ms while playing and every 1000 ms otherwise.
                        2 -> handler.postDelayed(
                            this,
                            200
                        )

                        3 -> {
                            if (monitor.player!!
                                    .isPlaying()
                            ) handler.postDelayed(
                                this,
                                500
                            )
                            else handler.postDelayed(
                                this,
                                1000
                            )
                        }
                    }
                }
            }
            1 -> {
                // Builds one report from counters gathered over the last interval. Every counter
                // is read with getAndSet, so the read and the reset happen in one step and the
                // next report covers only new samples.
                val b = target as CaptureStats

                b.jobsPosted.getAndSet(0)
                b.jobsDropped.getAndSet(0)
                b.jobsRejected.getAndSet(0)
                // Flooring the count at 1 prevents division by zero, so with no jobs the means
                // come out as 0. Example: a sum of 4500 µs over 3 jobs gives 4.5 ms in total and a
                // 1.5 ms mean.
                val jobCount: Int =
                    b.directJobCount.getAndSet(0).coerceAtLeast(1)
                val directJobMs: Double = b.directJobSumUs.getAndSet(0L) / 1000.0
                val directJobMeanMs: Double = directJobMs / jobCount
                val directJobPostMs: Double = b.directJobPostSumUs.getAndSet(0L) / 1000.0 / jobCount
                val directJobMaxMs: Double = b.directJobMaxUs.getAndSet(0L) / 1000.0
                b.droppedFrames.getAndSet(0)
                val renderedFps: Int =
                    b.renderedFrames.getAndSet(0)
                val deliveredFps: Int =
                    b.deliveredFrames.getAndSet(0)
                b.lateFrames.getAndSet(0)
                b.fpsHistory.addLast(deliveredFps)
                // Keeps only the five newest delivered-fps samples. The oldest are dropped from
                // the front.
                while (b.fpsHistory.size > 5) b.fpsHistory.removeFirst()
                // Hysteresis: stable once the last 5 samples are all >= 20, unstable again once any drops below 16.
                if (b.fpsHistory.size >= 5) {
                    // Values from 16 to 19 leave the flag unchanged. For example, [22, 21, 18, 25,
                    // 30] neither sets the flag (18 < 20) nor clears it (none < 16).
                    if (!b.fpsStable) {
                        val allAboveHigh = b.fpsHistory.all { it >= 20 }
                        if (allAboveHigh) b.fpsStable = true
                    } else {
                        val anyBelowLow = b.fpsHistory.any { it < 16 }
                        if (anyBelowLow) b.fpsStable = false
                    }
                }

                val frameCount: Int =
                    b.latencySamples.getAndSet(0)
                val halSum: Long =
                    b.halLatencySumNs.getAndSet(0L)
                val halMax: Long =
                    b.halLatencyMaxNs.getAndSet(0L)
                val notifySum: Long =
                    b.notifyLatencySumNs.getAndSet(0L)
                val notifyMax: Long =
                    b.notifyLatencyMaxNs.getAndSet(0L)
                val renderSum: Long =
                    b.renderLatencySumNs.getAndSet(0L)
                val renderMax: Long =
                    b.renderLatencyMaxNs.getAndSet(0L)
                // The ring holds 256 entries, so at most the 256 newest latencies count toward the
                // percentile even if more frames arrived.
                val n = min(
                    frameCount,
                    256
                )
                val p95LatMs: Double = if (n > 0) {
                    val writeIndex = b.latencyWriteIndex.get()
                    for (i in 0 until n) {
                        // Walks the 256-slot ring backwards from the newest write; masking with
                        // 255 wraps the index because 256 is a power of two. Example: writeIndex=2 reads
                        // slots 1, 0, 255, 254...
                        b.latencySorted[i] = b.latencyRing[(writeIndex - 1 - i) and 255]
                    }
                    // Only the first n slots of latencySorted are sorted. Entries past n are left
                    // over from earlier reports and are ignored.
                    Arrays.sort(
                        b.latencySorted,
                        0,
                        n
                    )
                    // Nearest-rank index ceil(0.95·n) − 1, clamped to [0, n−1]. Example: n=10
                    // gives (950+99)/100 = 10, so k=9, the maximum. n=100 gives 9599/100 = 95, so
                    // k=94. The result is divided by 1e6 to turn ns into ms.
                    val k = min(
                        n - 1,
                        ((95 * n + 99) / 100 - 1)
                    ).coerceAtLeast(0)
                    b.latencySorted[k] / 1e6
                } else 0.0
                val coalescedFps: Int =
                    b.coalescedFrames.getAndSet(0)
                b.previewSamples.getAndSet(0)

                // The preview histogram is cleared without being read in this report.
                for (i in 0 until 64) b.previewHistogram.set(i, 0)

                b.tierSamples.getAndSet(0)
                val tierExact: Int = b.tierExact.getAndSet(0)
                val tierInterp: Int = b.tierInterp.getAndSet(0)
                val tierClamp: Int = b.tierClamp.getAndSet(0)
                val tierTimeout: Int = b.tierTimeout.getAndSet(0)
                val tierFallback: Int = b.tierFallback.getAndSet(0)
                val rawExact: Int = b.rawTierExact.getAndSet(0)
                val rawInterp: Int = b.rawTierInterp.getAndSet(0)
                val rawClamp: Int = b.rawTierClamp.getAndSet(0)
                val rawFallback: Int = b.rawTierFallback.getAndSet(0)
                val totalTierSum: Int =
                    tierExact + tierInterp + tierClamp + tierTimeout + tierFallback
                // Share of tier outcomes that were timeouts or fallbacks. Example: 90/5/0/3/2 sums
                // to 100, so the result is 5.0. An empty interval gives 0.0.
                b.fallbackPct = if (totalTierSum > 0) (tierTimeout + tierFallback) * 100.0 / totalTierSum
                else 0.0

                b.reportCount++

                for (i in 0 until 64) b.tierHistogram.set(i, 0)
                b.regErrOutliers.getAndSet(0)
                val regSamples: Int =
                    b.regErrSamples.getAndSet(0)
                val regPreviewSum: Long =
                    b.regErrPreviewSum.getAndSet(0L)
                // Both percentiles must be read before the histogram is cleared below. A negative
                // index is reported as −1.0 px. Example: a p95 index of 6 gives 1.5 px.
                val regP50: Int = b.percentileIndex(b.regErrHistogram, 50.0)
                val regP95: Int = b.percentileIndex(b.regErrHistogram, 95.0)
                for (i in 0 until 64) b.regErrHistogram.set(i, 0)

                // Histogram buckets are quarter pixels.
                b.regErrP50Px = if (regP50 < 0) -1.0f else regP50 * 0.25f
                b.regErrP95Px = if (regP95 < 0) -1.0f else regP95 * 0.25f
                // The preview sum is scaled down by 1000 before averaging. Example: a sum of 3000
                // over 2 samples gives 1.5.
                b.regErrPreviewMeanPx = if (regSamples > 0) regPreviewSum / 1000.0f / regSamples else -1.0f

                for (i in 0 until 64) b.jitterHistogram.set(i, 0)

                val matchPairs: Int = b.matchPairs.getAndSet(0)
                val exactMatches: Int = b.exactMatches.getAndSet(0)
                val skippedCoalesced: Int = b.skippedCoalesced.getAndSet(0)
                val offsetSum: Long = b.streamOffsetSumNs.getAndSet(0L)
                // Max is reset to Long.MIN_VALUE and min to Long.MAX_VALUE so the first sample of
                // the next interval replaces both. They are logged only when exactMatches > 0, so
                // these extreme values never appear.
                val offsetMax: Long = b.streamOffsetMaxNs.getAndSet(Long.MIN_VALUE)
                val offsetMin: Long = b.streamOffsetMinNs.getAndSet(Long.MAX_VALUE)
                // Example: a p95 index of 20 maps to 20·4 − 64 = 16 ms. A negative index is stored
                // as −1.
                val offsetP95: Int = b.percentileIndex(b.streamOffsetHistogram, 95.0)
                for (i in 0 until 64) b.streamOffsetHistogram.set(i, 0)
                b.streamOffsetMeanMs = if (exactMatches > 0) offsetSum / exactMatches / 1e6 else 0.0
                // Histogram buckets are 4 ms wide, starting at -64 ms.
                b.streamOffsetP95Ms = if (offsetP95 < 0) -1L else offsetP95.toLong() * 4 - 64
                // Example: 45 exact matches out of 50 pairs gives 90.0. With no pairs it is 0.0.
                b.exactMatchPct = if (matchPairs > 0) exactMatches * 100.0 / matchPairs else 0.0

                val totalSum: Long = b.totalLatencySumNs.getAndSet(0L)
                val totalMax: Long = b.totalLatencyMaxNs.getAndSet(0L)
                // Each stage mean is its nanosecond sum divided by the shared frame count, then by
                // 1e6 for ms. It is 0.0 when no frames were sampled.
                val halMeanMs: Double = if (frameCount > 0) halSum / frameCount / 1e6 else 0.0
                val notifyMeanMs: Double = if (frameCount > 0) notifySum / frameCount / 1e6 else 0.0
                val renderMeanMs: Double = if (frameCount > 0) renderSum / frameCount / 1e6 else 0.0
                val totalMeanMs: Double = if (frameCount > 0) totalSum / frameCount / 1e6 else 0.0

                val analysisCount: Int =
                    b.analysisCpuSamples.getAndSet(0)
                val analysisCpuSum: Long =
                    b.analysisCpuSumNs.getAndSet(0L)
                val analysisCpuMax: Long =
                    b.analysisCpuMaxNs.getAndSet(0L)
                val analysisCpuMeanMs: Double =
                    if (analysisCount > 0) analysisCpuSum / analysisCount / 1e6 else 0.0
                val analysisCpuMaxMs: Double = analysisCpuMax / 1e6

                val submitCount: Int =
                    b.submitToResultSamples.getAndSet(0)
                val submitToResultSum: Long =
                    b.submitToResultSumNs.getAndSet(0L)
                val submitToResultMax: Long =
                    b.submitToResultMaxNs.getAndSet(0L)
                val submitToResultMeanMs =
                    if (submitCount > 0) submitToResultSum / submitCount / 1e6 else 0.0
                val submitToResultMaxMs = submitToResultMax / 1e6

                val facePresentTotal: Int =
                    b.landmarkAgeSamples.getAndSet(0)
                val landmarkAgeSum: Long =
                    b.landmarkAgeSum.getAndSet(0L)
                val landmarkAgeMax: Long =
                    b.landmarkAgeMax.getAndSet(0L)
                val landmarkAgeMin: Long =
                    b.landmarkAgeMin.getAndSet(Long.MAX_VALUE)
                val landmarkAgeMeanMs =
                    if (facePresentTotal > 0) landmarkAgeSum.toDouble() / facePresentTotal else 0.0
                b.landmarkAgeMaxMs = if (facePresentTotal > 0) landmarkAgeMax else 0L
                b.landmarkAgeMinMs = if (facePresentTotal <= 0) 0L else landmarkAgeMin

                val maskCount: Int =
                    b.maskGpuSamples.getAndSet(0)
                val maskGpuSum: Long =
                    b.maskGpuSumNs.getAndSet(0L)
                val maskGpuMax: Long =
                    b.maskGpuMaxNs.getAndSet(0L)
                val maskGpuMeanMs =
                    if (maskCount > 0) maskGpuSum / maskCount / 1e6 else 0.0
                val maskGpuMaxMs: Double = maskGpuMax / 1e6

                val smoothCount: Int =
                    b.smoothGpuSamples.getAndSet(0)
                val smoothGpuSum: Long =
                    b.smoothGpuSumNs.getAndSet(0L)
                val smoothGpuMax: Long =
                    b.smoothGpuMaxNs.getAndSet(0L)
                val smoothGpuMeanMs =
                    if (smoothCount > 0) smoothGpuSum / smoothCount / 1e6 else 0.0
                val smoothGpuMaxMs: Double = smoothGpuMax / 1e6

                val compositeCount: Int =
                    b.compositeGpuSamples.getAndSet(0)
                val compositeGpuSum: Long =
                    b.compositeGpuSumNs.getAndSet(0L)
                val compositeGpuMax: Long =
                    b.compositeGpuMaxNs.getAndSet(0L)
                val compositeGpuMeanMs = if (compositeCount > 0) compositeGpuSum / compositeCount / 1e6 else 0.0
                val compositeGpuMaxMs: Double = compositeGpuMax / 1e6

                val warpGpuCount: Int =
                    b.warpGpuSamples.getAndSet(0)
                val warpGpuSum: Long =
                    b.warpGpuSumNs.getAndSet(0L)
                val warpGpuMax: Long =
                    b.warpGpuMaxNs.getAndSet(0L)
                val warpGpuMeanMs = if (warpGpuCount > 0) warpGpuSum / warpGpuCount / 1e6 else 0.0
                val warpGpuMaxMs: Double = warpGpuMax / 1e6

                val warpCpuCount: Int =
                    b.warpCpuSamples.getAndSet(0)
                val warpCpuSum: Long =
                    b.warpCpuSumNs.getAndSet(0L)
                val warpCpuMax: Long =
                    b.warpCpuMaxNs.getAndSet(0L)
                // foldScaleMin is captured and then reset to 1.0, so each report shows the minimum
                // reached during its own interval.
                val foldScaleMin: Double = b.foldScaleMin
                b.foldScaleMin = 1.0
                val sections = b.warpSectionNs
                val warpLayoutSum: Long = sections[0]
                val warpFieldsSum: Long = sections[1]
                val warpGuardSum: Long = sections[2]
                // The three warp-section sums are plain array slots. Each is read first and then
                // zeroed, in two separate steps.
                sections[0] = 0L
                sections[1] = 0L
                sections[2] = 0L

                val stickerCount: Int =
                    b.stickerGpuSamples.getAndSet(0)
                val stickerGpuSum: Long =
                    b.stickerGpuSumNs.getAndSet(0L)
                val stickerGpuMaxMs: Double = b.stickerGpuMaxNs.getAndSet(0L) / 1e6
                val stickerGpuMeanMs = if (stickerCount > 0) stickerGpuSum / stickerCount / 1e6 else 0.0

                // Sum of five GPU stage means. Forehead GPU time is not included and is read only
                // inside the logging block.
                b.gpuTotalMeanMs =
                    smoothGpuMeanMs + compositeGpuMeanMs + maskGpuMeanMs +
                            warpGpuMeanMs + stickerGpuMeanMs
                b.lastRenderedFps = renderedFps
                b.lastDeliveredFps = deliveredFps
                // The values and resets above happen whether or not logging is on. The gl-thread,
                // forehead and regErr analysis/preview counters are reset only inside this block,
                // so they keep accumulating while logTimings is false.
                if (FlagHolder.logTimings) {
                    PerfLog.log(
                        3, "directJobMs(mean/post/max)=%.1f/%.1f/%.1f ",
                        arrayOf<Any?>(directJobMeanMs, directJobPostMs, directJobMaxMs)
                    )
                    PerfLog.log(
                        4, "latencyMs(hal/notify/render/total mean)=%.1f/%.1f/%.1f/%.1f ",
                        arrayOf<Any?>(halMeanMs, notifyMeanMs, renderMeanMs, totalMeanMs)
                    )
                    PerfLog.log(
                        4, "latencyMaxMs(hal/notify/render/total)=%.1f/%.1f/%.1f/%.1f ",
                        arrayOf<Any?>(halMax / 1e6, notifyMax / 1e6, renderMax / 1e6, totalMax / 1e6)
                    )
                    val analysisRes = b.analysisResolution
                    PerfLog.log(
                        2,
                        "analysisCpuMs(mean/max,n=$analysisCount)=%.2f/%.2f analysisRes=$analysisRes previewRes=${b.previewResolution} ",
                        arrayOf<Any?>(analysisCpuMeanMs, analysisCpuMaxMs)
                    )
                    PerfLog.log(
                        2, "submitToResultMs(mean/max,n=$submitCount)=%.2f/%.2f ",
                        arrayOf<Any?>(submitToResultMeanMs, submitToResultMaxMs)
                    )
                    PerfLog.log(
                        3, "landmarkAgeMs(mean/min/max,n=$facePresentTotal)=%.1f/%d/%d ",
                        arrayOf<Any?>(landmarkAgeMeanMs, b.landmarkAgeMinMs, b.landmarkAgeMaxMs)
                    )
                    PerfLog.log(
                        2, "maskGpuMs(mean/max,n=$maskCount)=%.4f/%.4f budget=0.5 ",
                        arrayOf<Any?>(maskGpuMeanMs, maskGpuMaxMs)
                    )
                    val glCount: Int = b.glThreadCpuSamples.getAndSet(0)
                    val glCpuSum: Long = b.glThreadCpuSumNs.getAndSet(0L)
                    val glCpuMax: Long = b.glThreadCpuMaxNs.getAndSet(0L)
                    PerfLog.log(
                        2, "glThreadCpuMs(mean/max,n=$glCount)=%.2f/%.2f ",
                        arrayOf<Any?>(if (glCount > 0) glCpuSum / glCount / 1e6 else 0.0, glCpuMax / 1e6)
                    )
                    val foreheadCount: Int = b.foreheadGpuSamples.getAndSet(0)
                    val foreheadGpuSum: Long = b.foreheadGpuSumNs.getAndSet(0L)
                    val foreheadGpuMax: Long = b.foreheadGpuMaxNs.getAndSet(0L)
                    PerfLog.log(
                        2, "foreheadGpuMs(mean/max,n=$foreheadCount)=%.4f/%.4f ",
                        arrayOf<Any?>(if (foreheadCount > 0) foreheadGpuSum / foreheadCount / 1e6 else 0.0, foreheadGpuMax / 1e6)
                    )
                    PerfLog.log(
                        2, "warpGpuMs(mean/max,n=$warpGpuCount)=%.4f/%.4f budget=1.5 ",
                        arrayOf<Any?>(warpGpuMeanMs, warpGpuMaxMs)
                    )
                    PerfLog.log(
                        3, "warpCpuMs(mean/max,n=$warpCpuCount)=%.3f/%.3f foldScaleMin=%.3f ",
                        arrayOf<Any?>(if (warpCpuCount > 0) warpCpuSum / warpCpuCount / 1e6 else 0.0, warpCpuMax / 1e6, foldScaleMin)
                    )
                    // Section sums are averaged over the warp CPU sample count warpCpuCount.
                    PerfLog.log(
                        3, "warpSecMs(layout/fields/guard)=%.2f/%.2f/%.2f ",
                        arrayOf<Any?>(
                            if (warpCpuCount > 0) warpLayoutSum / warpCpuCount / 1e6 else 0.0,
                            if (warpCpuCount > 0) warpFieldsSum / warpCpuCount / 1e6 else 0.0,
                            if (warpCpuCount > 0) warpGuardSum / warpCpuCount / 1e6 else 0.0
                        )
                    )
                    PerfLog.log(
                        2, "smoothGpuMs(mean/max,n=$smoothCount)=%.4f/%.4f budget=3.0 ",
                        arrayOf<Any?>(smoothGpuMeanMs, smoothGpuMaxMs)
                    )
                    PerfLog.log(
                        2, "compositeGpuMs(mean/max,n=$compositeCount)=%.4f/%.4f budget=3.0 ",
                        arrayOf<Any?>(compositeGpuMeanMs, compositeGpuMaxMs)
                    )
                    PerfLog.log(
                        2, "stickerGpuMs(mean/max,n=$stickerCount)=%.4f/%.4f ",
                        arrayOf<Any?>(stickerGpuMeanMs, stickerGpuMaxMs)
                    )
                    PerfLog.log(
                        1, "renderPipelineP95Ms=%.1f coalescedFps=$coalescedFps ",
                        arrayOf<Any?>(p95LatMs)
                    )
                    PerfLog.log(
                        3,
                        "streamOffsetMs(analysis-preview,mean/min/max/p95,n=$exactMatches)=%.1f/%.1f/%.1f/${b.streamOffsetP95Ms} ",
                        arrayOf<Any?>(
                            b.streamOffsetMeanMs,
                            if (exactMatches > 0) offsetMin / 1e6 else 0.0,
                            if (exactMatches > 0) offsetMax / 1e6 else 0.0
                        )
                    )
                    PerfLog.log(
                        1, "exactMatchPct=%.1f (pairs=$matchPairs skippedCoalesced=$skippedCoalesced) ",
                        arrayOf<Any?>(b.exactMatchPct)
                    )
                    b.regErrAnalysisSamples.getAndSet(0)
                    b.regErrPreviewSamples.getAndSet(0)
                    PerfLog.log(
                        3, "regErrAnalysisPx(p50/p95,n=$regSamples)=%.2f/%.2f regErrPreviewPxMean=%.2f",
                        arrayOf<Any?>(b.regErrP50Px, b.regErrP95Px, b.regErrPreviewMeanPx)
                    )
                    val warmedUp = b.warmedUp
                    PerfLog.log(
                        1,
                        " rawTiers(exact/interp/clamp/fallback)=$rawExact/$rawInterp/$rawClamp/$rawFallback warmupEma=%.3f warmedUp=$warmedUp",
                        arrayOf<Any?>(b.warmupEma)
                    )
                }
                // The hook runs after every published field for this interval has been updated, so
                // it sees the new values.
                b.reportHook?.invoke()
                // The next report is scheduled only while loggingActive is true. Clearing it ends
                // the loop after the current run.
                if (b.loggingActive) b.mainHandler.postDelayed(this, 1000L)
            }
            2 -> {
                // Updates exposure every 250 ms. This branch always reposts itself, and an
                // IllegalStateException from updateExposure is swallowed so one failed update does
                // not end the loop.
                val controller = target as FaceExposureController

                try {
                    controller.updateExposure()
                } catch (_: IllegalStateException) {
                }
                controller.mainHandler.postDelayed(this, 250)
            }
            3 -> {
                val vapView = target as VapView

                // The listener is detached before the view reference is dropped and the children
                // are removed.
                vapView.textureView?.surfaceTextureListener = null
                vapView.textureView = null
                vapView.removeAllViews()
            }
            4 -> (target as () -> Unit)()
            5 -> {
                // Performs one animation frame of auto-scrolling. It keeps reposting itself with
                // postOnAnimation until animating becomes false.
                val autoScroller = target as AutoScroller

                val list = autoScroller.targetView
                val scroller = autoScroller.scroller

                if (autoScroller.animating) {
                    // A pending reset restarts the scroller clock. stopTime −1 skips the stop test
                    // just below, and setting deltaTime to the start time makes the first dt
                    // measure from now.
                    if (autoScroller.needsReset) {
                        autoScroller.needsReset = false
                        val start = AnimationUtils.currentAnimationTimeMillis()
                        scroller.startTime = start
                        scroller.stopTime = -1L
                        scroller.deltaTime = start
                        scroller.stopValue = 0.5f
                    }

                    // Scrolling stops once the ramp-down after stopTime has finished or
                    // shouldAnimate() returns false. With animating false, nothing reposts this
                    // runnable.
                    if (scroller.stopTime > 0L &&
                        AnimationUtils.currentAnimationTimeMillis() >
                        scroller.stopTime + scroller.rampDownDuration || !autoScroller.shouldAnimate()
                    ) {
                        autoScroller.animating = false
                    } else {
                        // A synthetic ACTION_CANCEL is sent to the list only once per reset of
                        // needsCancelEvent. The event is recycled after use.
                        if (autoScroller.needsCancelEvent) {
                            autoScroller.needsCancelEvent = false
                            val uptime = SystemClock.uptimeMillis()
                            val cancel = MotionEvent.obtain(
                                uptime,
                                uptime,
                                MotionEvent.ACTION_CANCEL,
                                0f, 0f, 0
                            )
                            list.onTouchEvent(cancel)
                            cancel.recycle()
                        }

                        // A deltaTime of 0 means the start step never ran, so no elapsed time can
                        // be measured.
                        if (scroller.deltaTime == 0L) {
                            throw RuntimeException(
                                "Cannot compute scroll delta before calling start()"
                            )
                        }

                        val now = AnimationUtils.currentAnimationTimeMillis()
                        val fraction = scroller.valueAt(now)
                        val dt = now - scroller.deltaTime
                        scroller.deltaTime = now

                        // Velocity ramp: 4 * f * (1 - f).
                        val result =
                            (dt * (fraction * 4.0f + -4.0f * fraction * fraction) * scroller.targetVelocityY).toInt()

                        // Example: at fraction 0.25 the ramp is 4·0.25·0.75 = 0.75, so dt=16 ms at
                        // velocity 10 scrolls 120 px. The ramp peaks at 1.0 when the fraction is
                        // 0.5.
                        autoScroller.listView.scrollListBy(result)

                        list.postOnAnimation(this)
                    }
                }
            }
            6 -> {
                val owner = target as PendingTaskOwner
                // getAndSet(null) lets only one caller take the task reference. removeCallbacks is
                // called only when a task was actually pending.
                val prev = (owner.pendingTask as PendingRunnable).task.getAndSet(null)
                if (prev !== null) (owner.handler as Handler).removeCallbacks(owner.pendingTask as PendingRunnable)
            }
            7 -> {
                try {
                    // If an Error escapes, workerState is reset to 1 under the queue lock before
                    // rethrowing. Otherwise it would stay at 4, and every later runQueuedTasks
                    // call would return without draining.
                    this.runQueuedTasks()
                } catch (e: Error) {
                    val taskQueue = target as SerialTaskQueue

                    synchronized(taskQueue.queue) { taskQueue.workerState = 1 }
                    throw e
                }
            }
            8 -> (target as LoaderOwner).onLoaderReleased()
            9 -> (target as PendingOperation).cancel(true)
            10 -> {
                val mapping = target as SaverModeMapping

                mapping.pending = null
                mapping.current = null
            }
            11 -> {
                val b = target as A_2

                // Under the lock on b.a, the old f is read and replaced with A_2.k. k is then
                // called with the old value after the lock is released.
                val state = synchronized(b.a) {
                    val prevState = b.f
                    b.f = A_2.k
                    prevState
                }

                b.k(state)
            }
            12 -> {
                val b = target as k_2

                val animator = b.z
                // Only A values 1 and 2 continue, and 1 cancels the running animator first. A is
                // then set to 3, and the animator runs from its current value down to 0 over 500
                // ms.
                when (b.A) {
                    1 -> animator.cancel()
                    2 -> {
                    }
                    else -> return
                }
                b.A = 3
                val startAlpha = animator.animatedValue as Float
                animator.setFloatValues(startAlpha, 0f)
                animator.setDuration(500L)
                animator.start()
            }
            13 -> {
                val b = target as RecyclerView

                if (!b.t || b.isLayoutRequested()) return
                if (!b.r) {
                    b.requestLayout()
                } else if (b.w) {
                    b.v = true
                } else {
                    b.j()
                }
            }
            14 -> (target as StaggeredGridLayoutManager).s0()
            15 -> {
                // target is set to null after the first pass, so any later run returns at the
                // cast.
                val self = target as i0_2? ?: return
                val future = self.h ?: return
                target = null
                // When the future has completed and a is still null, the value from i0_2.g(future)
                // is passed to Z_2.g.D, and i0_2.i runs only when D returns true. If a already
                // holds a P_2, the future is cancelled with that P_2's a flag.
                if (future.isDone()) {
                    var v = self.a
                    if (v == null) {
                        if (future.isDone()) {
                            val valueRes: Any? = i0_2.g(future)
                            if (Z_2.g.D(self, null, valueRes)) i0_2.i(self)
                            return
                        }
                        // Registers fc on the future with d0_2.INSTANCE. If registration throws,
                        // an S_2 built from the throwable is passed to D in place of fc. S_2.b is
                        // used when even building that S_2 throws.
                        val fc = Q_2(self, future)
                        if (Z_2.g.D(self, null, fc)) {
                            try {
                                future.a(fc, d0_2.INSTANCE)
                            } catch (t: Throwable) {
                                val failure = try {
                                    S_2(t)
                                } catch (e: Exception) {
                                    S_2.b
                                } catch (e: Error) {
                                    S_2.b
                                }
                                Z_2.g.D(self, fc, failure)
                            }
                            return
                        }
                        v = self.a
                    }
                    if (v is P_2) future.cancel(v.a)
                } else {
                    try {
                        val delay = self.i
                        self.i = null
                        var message = "Timed out"
                        try {
                            if (delay != null) {
                                // getDelay turns negative once the scheduled time has passed, so
                                // abs gives the overshoot. Example: −25 ms exceeds 10 and adds
                                // "timeout delayed by 25 ms".
                                val overslept = abs(
                                    delay.getDelay(
                                        TimeUnit.MILLISECONDS
                                    )
                                )
                                if (overslept > 10L) {
                                    message = "Timed out (timeout delayed by $overslept ms after scheduled time)"
                                }
                            }
                            message = "$message: $future"
                        } finally {
                            // The finally block records the timeout failure even if building the
                            // message throws. The outer finally then cancels the future with
                            // interrupt in every case.
                            val failure = S_2(h0_2(message))
                            if (Z_2.g.D(self, null, failure)) i0_2.i(self)
                        }
                    } finally {
                        future.cancel(true)
                    }
                }
            }
            16 -> (((target as SwitchRunnable).target as s_2).d as a_2).d()
            17 -> drainWorkQueue()
            // trySetException returns false rather than throwing when the task has already
            // completed, so a timeout after success changes nothing.
            18 -> (target as TaskCompletionSource<*>).trySetException(IOException("TIMEOUT"))
            // No end-of-stream signal is sent when no codec is present.
            19 -> (target as VideoEncoder).codecHolder.codec?.signalEndOfInputStream()
            20 -> {
                try {
                    (target as SurfaceRecorder).stop()
                } catch (_: Exception) {
                }
            }
            21 -> {
                val host = target as ToolbarMenuHost
                val callback = host.windowCallback
                val menu = host.getMenu()
                val model = menu as? MenuModel

                // Item updates stay paused while the menu is rebuilt. The finally block resumes
                // them even if a callback throws.
                model?.pauseItemUpdates()
                try {
                    menu.clear()
                    // If creating or preparing the panel menu fails, the menu is cleared again, so
                    // it ends up empty rather than half filled.
                    if (!callback.onCreatePanelMenu(0, menu) ||
                        !callback.onPreparePanel(0, null, menu)
                    ) {
                        menu.clear()
                    }
                } finally {
                    model?.resumeItemUpdates()
                }
            }
            22 -> {
                val listView = target as HoverListView
                // The pending hover reference is cleared before the drawable state is refreshed.
                listView.pendingHoverRunnable = null
                listView.drawableStateChanged()
            }
            23 -> (target as Toolbar).u()
            24 -> {
                val request = target as LoadRequest
                // On timeout, the state is set to 0 and code 24 is reported with TIMED_OUT. The
                // same error is then delivered to the request.
                request.dispatcher.setState(0)
                request.dispatcher.report(24, LoadError.TIMED_OUT)
                request.deliver(LoadError.TIMED_OUT)
            }
            else -> {
                // Under the wake lock's own lock, outstanding acquisitions are drained. If the
                // lock is still held, the count is set to 1 before releaseNow is called.
                val wakeLock = target as TimedWakeLock

                synchronized(wakeLock.lock) {
                    if (wakeLock.isHeld()) {
                        wakeLock.drainAcquisitions()
                        if (wakeLock.isHeld()) {
                            wakeLock.heldCount = 1
                            wakeLock.releaseNow()
                        }
                    }
                }
            }
        }
    }

    /**
     * Loops until no work is left. Each pass first tries the engine's job parameters under
     * engine.lock, and a SecurityException from dequeueWork counts as no item. Otherwise it takes
     * the oldest entry of e under that list's lock. Each item's intent goes to c and the item is
     * finished. Once both sources are empty, a kind-16 runnable wrapping this one is posted to
     * handler c.
     */
    private fun drainWorkQueue() {
        while (true) {
            val service = (target as s_2).d as a_2
            val engine = service.a
            var work: ApplyTask? = null
            if (engine != null) {
                val item: JobWorkItem? = synchronized(engine.lock) {
                    val params = engine.params
                    if (params == null) {
                        null
                    } else {
                        try {
                            params.dequeueWork()
                        } catch (e: SecurityException) {
                            null
                        }
                    }
                }
                if (item != null) {
                    // Setting the class loader lets the intent's extras be read with the service's
                    // class loader.
                    item.intent.setExtrasClassLoader(engine.service.classLoader)
                    work = JobWorkItemTask(engine, item)
                }
            }
            if (work == null) {
                work = synchronized(service.e) {
                    if (service.e.size > 0) service.e.removeAt(0) as ApplyTask else null
                }
            }
            if (work == null) {
                ((target as s_2).c as Handler).post(SwitchRunnable(this, 16))
                return
            }
            ((target as s_2).d as a_2).c(work.intent)
            work.finish()
        }
    }

    /**
     * Only one worker drains the queue at a time. The first pass under the lock returns if
     * workerState is already 4, and otherwise claims it and counts the run. Each task is polled
     * under the lock but run outside it, so the lock is never held while a task runs.
     */
    fun runQueuedTasks() {
        val taskQueue = target as SerialTaskQueue

        var interrupted = false
        var acquired = false
        try {
            while (true) {
                val queuedTask: Runnable = synchronized(taskQueue.queue) {
                    // Worker states: 4 = running, 1 = idle.
                    if (!acquired) {
                        if (taskQueue.workerState == 4) return
                        taskQueue.workerRunCount++
                        taskQueue.workerState = 4
                        acquired = true
                    }

                    val next = taskQueue.queue.poll() as Runnable?
                    if (next === null) {
                        // Queue drained: give up the running state.
                        taskQueue.workerState = 1
                        return
                    }
                    next
                }
                // Clear the interrupt flag before each task and restore it once the worker stops.
                interrupted = interrupted or Thread.interrupted()
                try {
                    queuedTask.run()
                } catch (t: RuntimeException) {
                    // A RuntimeException from one task is caught, so the worker moves on to the
                    // next task instead of leaving the queue marked as running.
                    queuedTask.toString()
                }
            }
        } finally {
            // An interrupt cleared during the loop is set again on the thread before the worker
            // returns.
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }
}
