/*
 * Collects frame pipeline timing and quality counters that several threads can update at once.
 * Sums and sample counts are atomics. Maxima and minima go through AtomicLong.updateAndGet with a
 * LongAccumulatorOp whose mode picks max or min. Summary values are volatile fields. Fixed-size
 * AtomicIntegerArray histograms count samples by bucket, and percentileIndex turns one into a
 * bucket index. recordPacket also writes render latencies into a 256-slot ring. A Handler on the
 * main looper and a SwitchRunnable are created along with the object.
 */
package app.render;

import android.os.Handler;
import android.os.Looper;
import androidx.core.math.MathUtils;

import dispatch.SwitchRunnable;
import core.SampleWindow;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

public final class CaptureStats {
    public volatile double fallbackPct;
    public volatile double streamOffsetMeanMs;
    public volatile long landmarkAgeMaxMs;
    public volatile long landmarkAgeMinMs;
    public volatile boolean fpsStable;
    public volatile int lastRenderedFps;
    public volatile int lastDeliveredFps;
    public boolean warmedUp;
    public volatile double exactMatchPct;
    public volatile StatsSnapshot reportHook;
    public volatile float warmupEma;
    public volatile boolean loggingActive;
    public volatile double gpuTotalMeanMs;
    public volatile int reportCount;
    public final AtomicInteger directJobCount = new AtomicInteger(0);
    public final AtomicLong directJobSumUs = new AtomicLong(0L);
    public final AtomicLong directJobMaxUs = new AtomicLong(0L);
    public final AtomicInteger coalescedFrames = new AtomicInteger(0);
    public final AtomicLong directJobPostSumUs = new AtomicLong(0L);
    public final AtomicInteger jobsPosted = new AtomicInteger(0);
    public final AtomicInteger jobsDropped = new AtomicInteger(0);
    public final AtomicInteger jobsRejected = new AtomicInteger(0);
    /**
     * Ring of the latest 256 render latencies; recordPacket writes slot latencyWriteIndex & 255,
     * so the 257th sample overwrites slot 0.
     */
    public final long[] latencyRing = new long[256];
    public final AtomicInteger latencyWriteIndex = new AtomicInteger(0);
    public final long[] latencySorted = new long[256];
    public final AtomicInteger droppedFrames = new AtomicInteger(0);
    public final AtomicInteger renderedFrames = new AtomicInteger(0);
    public final AtomicInteger deliveredFrames = new AtomicInteger(0);
    public final AtomicInteger lateFrames = new AtomicInteger(0);
    public final AtomicLong halLatencySumNs = new AtomicLong(0L);
    public final AtomicLong halLatencyMaxNs = new AtomicLong(0L);
    public final AtomicLong notifyLatencySumNs = new AtomicLong(0L);
    public final AtomicLong notifyLatencyMaxNs = new AtomicLong(0L);
    public final AtomicLong renderLatencySumNs = new AtomicLong(0L);
    public final AtomicLong renderLatencyMaxNs = new AtomicLong(0L);
    public final AtomicLong totalLatencySumNs = new AtomicLong(0L);
    public final AtomicLong totalLatencyMaxNs = new AtomicLong(0L);
    public final AtomicInteger latencySamples = new AtomicInteger(0);
    public final AtomicLong analysisCpuSumNs = new AtomicLong(0L);
    public final AtomicLong analysisCpuMaxNs = new AtomicLong(0L);
    public final AtomicInteger analysisCpuSamples = new AtomicInteger(0);
    public volatile String analysisResolution = "?";
    public final AtomicLong submitToResultSumNs = new AtomicLong(0L);
    public final AtomicLong submitToResultMaxNs = new AtomicLong(0L);
    public final AtomicInteger submitToResultSamples = new AtomicInteger(0);
    public final AtomicLong maskGpuSumNs = new AtomicLong(0L);
    public final AtomicLong maskGpuMaxNs = new AtomicLong(0L);
    public final AtomicInteger maskGpuSamples = new AtomicInteger(0);
    public final AtomicLong smoothGpuSumNs = new AtomicLong(0L);
    public final AtomicLong smoothGpuMaxNs = new AtomicLong(0L);
    public final AtomicInteger smoothGpuSamples = new AtomicInteger(0);
    public final AtomicLong compositeGpuSumNs = new AtomicLong(0L);
    public final AtomicLong compositeGpuMaxNs = new AtomicLong(0L);
    public final AtomicInteger compositeGpuSamples = new AtomicInteger(0);
    public final AtomicLong warpGpuSumNs = new AtomicLong(0L);
    public final AtomicLong warpGpuMaxNs = new AtomicLong(0L);
    public final AtomicInteger warpGpuSamples = new AtomicInteger(0);
    public final AtomicLong stickerGpuSumNs = new AtomicLong(0L);
    public final AtomicLong stickerGpuMaxNs = new AtomicLong(0L);
    public final AtomicInteger stickerGpuSamples = new AtomicInteger(0);
    public final AtomicLong warpCpuSumNs = new AtomicLong(0L);
    public final AtomicLong warpCpuMaxNs = new AtomicLong(0L);
    public final AtomicInteger warpCpuSamples = new AtomicInteger(0);
    public volatile double foldScaleMin = 1.0;
    public final long[] warpSectionNs = new long[3];
    public final AtomicLong glThreadCpuSumNs = new AtomicLong(0L);
    public final AtomicLong glThreadCpuMaxNs = new AtomicLong(0L);
    public final AtomicInteger glThreadCpuSamples = new AtomicInteger(0);
    public volatile String previewResolution = "?";
    public final AtomicLong foreheadGpuSumNs = new AtomicLong(0L);
    public final AtomicLong foreheadGpuMaxNs = new AtomicLong(0L);
    public final AtomicInteger foreheadGpuSamples = new AtomicInteger(0);
    public final AtomicInteger tierSamples = new AtomicInteger(0);
    public final AtomicInteger tierExact = new AtomicInteger(0);
    public final AtomicInteger tierInterp = new AtomicInteger(0);
    public final AtomicInteger tierClamp = new AtomicInteger(0);
    public final AtomicInteger tierTimeout = new AtomicInteger(0);
    public final AtomicInteger tierFallback = new AtomicInteger(0);
    public final AtomicInteger rawTierExact = new AtomicInteger(0);
    public final AtomicInteger rawTierInterp = new AtomicInteger(0);
    public final AtomicInteger rawTierClamp = new AtomicInteger(0);
    public final AtomicInteger rawTierFallback = new AtomicInteger(0);
    public final AtomicInteger regErrOutliers = new AtomicInteger(0);
    public final AtomicInteger regErrAnalysisSamples = new AtomicInteger(0);
    public final AtomicInteger regErrPreviewSamples = new AtomicInteger(0);
    /**
     * 64 buckets filled by recordLatency, 4 units wide, with the last bucket taking every larger
     * value.
     */
    public final AtomicIntegerArray previewHistogram = new AtomicIntegerArray(64);
    public final AtomicInteger previewSamples = new AtomicInteger(0);
    public final AtomicIntegerArray tierHistogram = new AtomicIntegerArray(64);
    public final AtomicIntegerArray regErrHistogram = new AtomicIntegerArray(64);
    public final AtomicLong regErrPreviewSum = new AtomicLong(0L);
    public final AtomicInteger regErrSamples = new AtomicInteger(0);
    public volatile float regErrP50Px = -1.0f;
    public volatile float regErrP95Px = -1.0f;
    public volatile float regErrPreviewMeanPx = -1.0f;
    public final AtomicIntegerArray jitterHistogram = new AtomicIntegerArray(64);
    public final AtomicInteger matchPairs = new AtomicInteger(0);
    public final AtomicInteger exactMatches = new AtomicInteger(0);
    public final AtomicInteger skippedCoalesced = new AtomicInteger(0);
    public final AtomicLong streamOffsetSumNs = new AtomicLong(0L);
    /**
     * The max starts at Long.MIN_VALUE and the min at Long.MAX_VALUE, so the first sample through
     * a max or min update replaces both.
     */
    public final AtomicLong streamOffsetMaxNs = new AtomicLong(Long.MIN_VALUE);
    public final AtomicLong streamOffsetMinNs = new AtomicLong(Long.MAX_VALUE);
    public final AtomicIntegerArray streamOffsetHistogram = new AtomicIntegerArray(64);
    public volatile long streamOffsetP95Ms = -1L;
    public final AtomicLong landmarkAgeSum = new AtomicLong(0L);
    public final AtomicLong landmarkAgeMax = new AtomicLong(0L);
    /**
     * Starts at Long.MAX_VALUE so that the min update in recordDuration takes the first sample.
     */
    public final AtomicLong landmarkAgeMin = new AtomicLong(Long.MAX_VALUE);
    public final AtomicInteger landmarkAgeSamples = new AtomicInteger(0);
    /**
     * 65 entries: recordDuration clamps into 0..64, so index 64 collects every value of 320 or
     * more.
     */
    public final AtomicIntegerArray durationHist = new AtomicIntegerArray(65);
    public final SampleWindow fpsHistory = new SampleWindow();
    /**
     * Bound to the main looper, so anything posted through it runs on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SwitchRunnable flushTask = new SwitchRunnable(this, 1);

    /**
     * Returns the first bucket whose running count reaches percentile percent of the total, or -1
     * when the histogram is empty. The target is raised to at least 1, so percentile 0 returns the
     * first nonempty bucket instead of bucket 0. Example: counts {2, 3, 5} and percentile 50 give
     * total 10 and target 5; the running sums 2 and 5 reach it at bucket 1. The final return is
     * reached only when the running sum stays below the target, as with a percentile above 100.
     */
    public final int percentileIndex(AtomicIntegerArray histogram, double percentile) {
        int length = histogram.length();
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += histogram.get(i);
        }
        if (sum == 0) {
            return -1;
        }
        double target = percentile / 100.0d * sum;
        if (target < 1.0d) {
            target = 1.0d;
        }

        int length2 = histogram.length();
        int accum = 0;
        for (int i = 0; i < length2; i++) {
            accum += histogram.get(i);
            if (accum >= target) {
                return i;
            }
        }

        return histogram.length() - 1;
    }

    public final double getAverageValue() {
        return this.gpuTotalMeanMs;
    }

    public final int getCurrentBucket() {
        return this.lastDeliveredFps;
    }

    public final void computePercentile(double percentile) {
        // All 65 buckets are copied once, so the total and the scan see the same counts even while
        // recordDuration keeps incrementing.
        int[] counts = new int[65];

        for (int i = 0; i < 65; i++) {
            counts[i] = this.durationHist.get(i);
        }

        int total = 0;
        for (int i = 0; i < 65; i++) {
            total += counts[i];
        }
        if (total == 0) return;

        double target = percentile / 100.0 * total;
        // Clamping to 1 makes a percentile of 0 stop at the first nonempty bucket rather than at
        // bucket 0.
        if (target < 1.0) {
            target = 1.0;
        }

        int seen = 0;
        for (int i = 0; i < 65; i++) {
            seen += counts[i];
            if (seen >= target) {
                return;
            }
        }
    }

    /**
     * foldScaleMin starts at 1.0, so ratios of 1.0 or more never change it. That update is a plain
     * volatile read followed by a write.
     */
    public final void recordSize(long nanos, double ratio) {
        this.warpCpuSumNs.addAndGet(nanos);
        // Mode 6 makes LongAccumulatorOp take the max, so the largest nanos value is kept even
        // when calls overlap.
        this.warpCpuMaxNs.updateAndGet(new LongAccumulatorOp(nanos, 6));
        this.warpCpuSamples.incrementAndGet();
        if (ratio < this.foldScaleMin) {
            this.foldScaleMin = ratio;
        }
    }

    /**
     * Each latency is added to its own sum and folded into its own max; modes 15, 1 and 2 all
     * resolve to Math.max in LongAccumulatorOp, and 15 gets there through the default branch.
     */
    public final void recordPacket(long halNs, long notifyNs, long renderNs) {
        this.halLatencySumNs.addAndGet(halNs);
        this.halLatencyMaxNs.updateAndGet(new LongAccumulatorOp(halNs, 15));
        this.notifyLatencySumNs.addAndGet(notifyNs);
        this.notifyLatencyMaxNs.updateAndGet(new LongAccumulatorOp(notifyNs, 1));
        this.renderLatencySumNs.addAndGet(renderNs);
        this.renderLatencyMaxNs.updateAndGet(new LongAccumulatorOp(renderNs, 2));
        AtomicInteger atomicInt = this.latencyWriteIndex;
        // Masking with 255 wraps the ever-growing counter into the 256-slot ring; for example a
        // count of 300 writes slot 44.
        int idx = atomicInt.get() & 255; // 0xFF
        this.latencyRing[idx] = renderNs;
        atomicInt.incrementAndGet();
        // The combined total covers only the first two values; renderNs is excluded.
        long total = halNs + notifyNs;
        this.totalLatencySumNs.addAndGet(total);
        // Mode 3 keeps the largest combined total.
        this.totalLatencyMaxNs.updateAndGet(new LongAccumulatorOp(total, 3));
        this.latencySamples.incrementAndGet();
    }

    public final void scanDurationHist() {
        for (int i = 0; i < 65; i++) {
            durationHist.get(i);
        }
    }

    public final void readDurationOverflow() {
        durationHist.get(64);
    }

    public final void recordLatency(long micros) {
        // Dividing by 4 and clamping to 0..63 makes each bucket 4 units wide. Example: 10 maps to
        // bucket 2, values of 252 or more land in bucket 63, and negative values land in bucket 0.
        int idx = MathUtils.clamp((int) (micros / 4), 0, 63);
        previewHistogram.incrementAndGet(idx);
    }

    public final void setTimeOffset(float timeOffset) {
        this.warmupEma = timeOffset;
    }

    /**
     * maskGpuMaxNs is updated by a separate read and set, not with updateAndGet.
     */
    public final void recordPeak(long micros) {
        maskGpuSumNs.addAndGet(micros);
        if (micros > maskGpuMaxNs.get()) {
            maskGpuMaxNs.set(micros);
        }
        maskGpuSamples.incrementAndGet();
    }

    /**
     * Buckets are 5 µs wide across 65 entries. Example: 12 maps to bucket 2. landmarkAgeMin starts at
     * Long.MAX_VALUE, so the first sample sets it through the min mode.
     */
    public final void recordDuration(long micros) {
        landmarkAgeSum.addAndGet(micros);
        landmarkAgeSamples.incrementAndGet();
        // Mode 4 keeps the largest sample and mode 5 the smallest.
        landmarkAgeMax.updateAndGet(new LongAccumulatorOp(micros, 4));
        landmarkAgeMin.updateAndGet(new LongAccumulatorOp(micros, 5));
        // Negative values clamp into bucket 0 and values of 320 or more into bucket 64.
        int idx = MathUtils.clamp((int) (micros / 5), 0, 64);
        durationHist.incrementAndGet(idx);
    }

    /**
     * warpSectionNs is a plain array, so callers must serialize calls. Index 2 is left unchanged.
     */
    public final void addTotals(long frameNanos, long meshNanos) {
        this.warpSectionNs[0] += frameNanos;
        this.warpSectionNs[1] += meshNanos;
    }

}
