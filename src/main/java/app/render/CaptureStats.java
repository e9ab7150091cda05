package app.render;

import android.os.Handler;
import android.os.Looper;

import dispatch.SwitchRunnable;
import util.MathUtil;
import core.SampleWindow;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Capture counters shared across threads. Atomics hold sum, max and count triples from which
 * averages and peaks are derived; single values are volatile.
 */
public final class CaptureStats {
    public volatile double lastValue;
    public volatile double peakValue;
    public volatile long startNanos;
    public volatile long lastNanos;
    public volatile boolean paused;
    public volatile int lastCount;
    public volatile int currentBucket;
    public boolean reported;
    public volatile double averageRate;
    public volatile StatsSnapshot snapshot;
    public volatile float timeOffset;
    public volatile boolean active;
    public volatile double averageValue;
    public volatile int sampleCount;
    public final AtomicInteger callCount = new AtomicInteger(0);
    public final AtomicLong intervalSum = new AtomicLong(0L);
    public final AtomicLong intervalMax = new AtomicLong(0L);
    public final AtomicInteger intervalCount = new AtomicInteger(0);
    public final AtomicLong bytesTotal = new AtomicLong(0L);
    public final AtomicInteger hitCount = new AtomicInteger(0);
    public final AtomicInteger missCount = new AtomicInteger(0);
    public final AtomicInteger dropCount = new AtomicInteger(0);
    public final long[] sampleRing = new long[256];
    public final AtomicInteger sampleIndex = new AtomicInteger(0);
    public final long[] peakRing = new long[256];
    public final AtomicInteger lostCount = new AtomicInteger(0);
    public final AtomicInteger retryCount = new AtomicInteger(0);
    public final AtomicInteger errorCount = new AtomicInteger(0);
    public final AtomicInteger timeoutCount = new AtomicInteger(0);
    public final AtomicLong sumFirst = new AtomicLong(0L);
    public final AtomicLong maxFirst = new AtomicLong(0L);
    public final AtomicLong sumSecond = new AtomicLong(0L);
    public final AtomicLong maxSecond = new AtomicLong(0L);
    public final AtomicLong sumThird = new AtomicLong(0L);
    public final AtomicLong maxThird = new AtomicLong(0L);
    public final AtomicLong sumCombined = new AtomicLong(0L);
    public final AtomicLong maxCombined = new AtomicLong(0L);
    public final AtomicInteger packetCount = new AtomicInteger(0);
    public final AtomicLong encodeSum = new AtomicLong(0L);
    public final AtomicLong encodeMax = new AtomicLong(0L);
    public final AtomicInteger flagCount = new AtomicInteger(0);
    public volatile String label = "?";
    public final AtomicLong renderSum = new AtomicLong(0L);
    public final AtomicLong renderMax = new AtomicLong(0L);
    public final AtomicInteger renderCount = new AtomicInteger(0);
    public final AtomicLong waitSum = new AtomicLong(0L);
    public final AtomicLong waitMax = new AtomicLong(0L);
    public final AtomicInteger waitCount = new AtomicInteger(0);
    public final AtomicLong uploadSum = new AtomicLong(0L);
    public final AtomicLong uploadMax = new AtomicLong(0L);
    public final AtomicInteger uploadCount = new AtomicInteger(0);
    public final AtomicLong drawSum = new AtomicLong(0L);
    public final AtomicLong drawMax = new AtomicLong(0L);
    public final AtomicInteger drawCount = new AtomicInteger(0);
    public final AtomicLong readbackSum = new AtomicLong(0L);
    public final AtomicLong readbackMax = new AtomicLong(0L);
    public final AtomicInteger readbackCount = new AtomicInteger(0);
    public final AtomicLong presentSum = new AtomicLong(0L);
    public final AtomicLong presentMax = new AtomicLong(0L);
    public final AtomicInteger presentCount = new AtomicInteger(0);
    public final AtomicLong sizeSum = new AtomicLong(0L);
    public final AtomicLong sizeMax = new AtomicLong(0L);
    public final AtomicInteger sizeCount = new AtomicInteger(0);
    public volatile double sizeMin = 1.0;
    public final long[] pairTotals = new long[3];
    public final AtomicLong decodeSum = new AtomicLong(0L);
    public final AtomicLong decodeMax = new AtomicLong(0L);
    public final AtomicInteger decodeCount = new AtomicInteger(0);
    public volatile String fallbackLabel = "?";
    public final AtomicLong queueSum = new AtomicLong(0L);
    public final AtomicLong queueMax = new AtomicLong(0L);
    public final AtomicInteger eventCount = new AtomicInteger(0);
    public final AtomicInteger skipCount = new AtomicInteger(0);
    public final AtomicInteger staleCount = new AtomicInteger(0);
    public final AtomicInteger reuseCount = new AtomicInteger(0);
    public final AtomicInteger resizeCount = new AtomicInteger(0);
    public final AtomicInteger rebindCount = new AtomicInteger(0);
    public final AtomicInteger flushCount = new AtomicInteger(0);
    public final AtomicInteger stallCount = new AtomicInteger(0);
    public final AtomicInteger wakeCount = new AtomicInteger(0);
    public final AtomicInteger pauseCount = new AtomicInteger(0);
    public final AtomicInteger resumeCount = new AtomicInteger(0);
    public final AtomicInteger resetCount = new AtomicInteger(0);
    public final AtomicInteger swapCount = new AtomicInteger(0);
    public final AtomicInteger overrunCount = new AtomicInteger(0);
    public final AtomicIntegerArray latencyBuckets = new AtomicIntegerArray(64);
    public final AtomicInteger bucketTotal = new AtomicInteger(0);
    public final AtomicIntegerArray sizeBuckets = new AtomicIntegerArray(64);
    public final AtomicIntegerArray depthBuckets = new AtomicIntegerArray(64);
    public final AtomicLong depthSum = new AtomicLong(0L);
    public final AtomicInteger depthCount = new AtomicInteger(0);
    public volatile float minDepth = -1.0f;
    public volatile float maxDepth = -1.0f;
    public volatile float avgDepth = -1.0f;
    public final AtomicIntegerArray frameBuckets = new AtomicIntegerArray(64);
    public final AtomicInteger frameTotal = new AtomicInteger(0);
    public final AtomicInteger frameKept = new AtomicInteger(0);
    public final AtomicInteger frameSkipped = new AtomicInteger(0);
    public final AtomicLong jitterSum = new AtomicLong(0L);
    /**
     * Extremes start at the opposite limit so the first sample replaces both.
     */
    public final AtomicLong jitterMax = new AtomicLong(Long.MIN_VALUE);
    public final AtomicLong jitterMin = new AtomicLong(Long.MAX_VALUE);
    public final AtomicIntegerArray jitterBuckets = new AtomicIntegerArray(64);
    public volatile long lastTimestamp = -1L;
    public final AtomicLong durationSum = new AtomicLong(0L);
    public final AtomicLong durationMax = new AtomicLong(0L);
    public final AtomicLong durationMin = new AtomicLong(Long.MAX_VALUE);
    public final AtomicInteger durationCount = new AtomicInteger(0);
    public final AtomicIntegerArray durationHist = new AtomicIntegerArray(65);
    public final SampleWindow window = new SampleWindow();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SwitchRunnable flushTask = new SwitchRunnable(this, 1);

    /**
     * Returns the first bucket whose running total reaches the percentile of all counts, or -1
     * when empty. The target is at least 1, so percentile 0 gives the first non-empty bucket.
     * Example: counts {2,0,3} at 50 give target 2.5 and return 2.
     */
    public static final int percentileIndex(CaptureStats stats, AtomicIntegerArray histogram, double percentile) {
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
        for (int i2 = 0; i2 < length2; i2++) {
            accum += histogram.get(i2);
            if (accum >= target) {
                return i2;
            }
        }

        // Reached when the target exceeds the running total, for example when percentile is above
        // 100.
        return histogram.length() - 1;
    }

    public final double getAverageValue() {
        return this.averageValue;
    }

    public final int getCurrentBucket() {
        return this.currentBucket;
    }

    /**
     * The buckets are copied once, so the total and the scan see the same counts even while other
     * threads keep recording.
     */
    public final void computePercentile(double percentile) {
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
     * sizeMin starts at 1.0, so ratios of 1.0 or more never change it. That update is a plain
     * volatile read followed by a write.
     */
    public final void recordSize(long bytes, double ratio) {
        this.sizeSum.addAndGet(bytes);
        this.sizeMax.updateAndGet(new LongAccumulatorOp(bytes, 6));
        this.sizeCount.incrementAndGet();
        if (ratio < this.sizeMin) {
            this.sizeMin = ratio;
        }
    }

    public final void recordPacket(long n1, long n2, long n3) {
        this.sumFirst.addAndGet(n1);
        this.maxFirst.updateAndGet(new LongAccumulatorOp(n1, 15));
        this.sumSecond.addAndGet(n2);
        this.maxSecond.updateAndGet(new LongAccumulatorOp(n2, 1));
        this.sumThird.addAndGet(n3);
        this.maxThird.updateAndGet(new LongAccumulatorOp(n3, 2));
        AtomicInteger atomicInt = this.sampleIndex;
        // The mask keeps the index in 0..255 because the ring length is a power of two. It stays
        // in range even after the counter wraps negative. Example: index 299 maps to 43.
        int idx = atomicInt.get() & 255; // 0xFF
        this.sampleRing[idx] = n3;
        atomicInt.incrementAndGet();
        // The combined total covers only the first two values; n3 is excluded.
        long total = n1 + n2;
        this.sumCombined.addAndGet(total);
        this.maxCombined.updateAndGet(new LongAccumulatorOp(total, 3));
        this.packetCount.incrementAndGet();
    }

    public final void scanDurationHist() {
        for (int i = 0; i < 65; i++) {
            durationHist.get(i);
        }
    }

    /**
     * Bucket 64 collects every duration of 320 µs or more.
     */
    public final void readDurationOverflow() {
        durationHist.get(64);
    }

    /**
     * Buckets are 4 µs wide. Example: 10 maps to 2, 1000 clamps to 63, and negative values clamp
     * to 0.
     */
    public final void recordLatency(long micros) {
        int idx = MathUtil.clamp((int) (micros / 4), 0, 63);
        latencyBuckets.incrementAndGet(idx);
    }

    public final void setTimeOffset(float timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * waitMax is updated by a separate read and set, not with updateAndGet.
     */
    public final void recordPeak(long micros) {
        waitSum.addAndGet(micros);
        if (micros > waitMax.get()) {
            waitMax.set(micros);
        }
        waitCount.incrementAndGet();
    }

    /**
     * Buckets are 5 µs wide across 65 entries. Example: 12 maps to bucket 2. durationMin starts at
     * Long.MAX_VALUE, so the first sample sets it through the min mode.
     */
    public final void recordDuration(long micros) {
        durationSum.addAndGet(micros);
        durationCount.incrementAndGet();
        durationMax.updateAndGet(new LongAccumulatorOp(micros, 4));
        durationMin.updateAndGet(new LongAccumulatorOp(micros, 5));
        int idx = MathUtil.clamp((int) (micros / 5), 0, 64);
        durationHist.incrementAndGet(idx);
    }

    /**
     * pairTotals is a plain array, so callers must serialize calls. Index 2 is left unchanged.
     */
    public final void addTotals(long n1, long n2) {
        this.pairTotals[0] += n1;
        this.pairTotals[1] += n2;
        this.pairTotals[2] = this.pairTotals[2];
    }

}
