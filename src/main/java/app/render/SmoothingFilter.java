/*
 * Moves a progress value between 0 and 1 by a clamped step per update call. Running, it rises,
 * capped at 1; paused, it falls. update returns true only when a paused filter is reset or runs
 * down to 0, and either case sets progress back to 1.
 */
package app.render;

public final class SmoothingFilter {
    public volatile float progress = 1.0f;
    public volatile boolean paused;

    public final float getProgress() {
        return progress;
    }

    // The rate is clamped to 0..100 and applied in thousandths per call
    public final boolean update(float rate, boolean reset) {
        float step = ranges.RangeUtil.clamp(rate, 0.0f, 100.0f) / 1000.0f;
        if (paused) {
            if (reset) {
                progress = 1.0f;
                return true;
            }
            // For example, rate 62.5 gives step 0.0625, so a paused filter starting at 1.0 returns
            // true on the 16th call and jumps back to 1.0.
            progress -= step;
            if (progress <= 0.0f) {
                progress = 1.0f;
                return true;
            }
            return false;
        }
        // Running, a reset drops progress to 0 without returning true, and later calls climb back
        // from there.
        if (reset) {
            progress = 0.0f;
            return false;
        }
        progress = Math.min(1.0f, progress + step);
        return false;
    }

    public final boolean isPaused() {
        return paused;
    }
}
