/*
 * Smooths one float stream against its timestamps, keeping the last output, a smoothed rate and
 * the last timestamp between calls.
 */
package app.render;

// Adaptive low-pass filter: the cutoff rises with the smoothed rate of change.
public final class LowPassFilter {
    public float last = Float.NaN;
    public float value;
    public float velocity;
    public boolean initialized;
    public float alpha = 0.2f;

    public float filter(float current, float timestamp) {
        if (!this.initialized) {
            this.value = current;
            this.velocity = 0.0f;
            this.last = timestamp;
            this.initialized = true;
            return current;
        }
        float elapsed = timestamp - this.last;
        // Zero, negative or NaN elapsed time passes the input straight through and resets the
        // rate, just as the first call does.
        if (!(elapsed > 0.0f)) {
            this.value = current;
            this.velocity = 0.0f;
            this.last = timestamp;
            return current;
        } else {
            float rate = (current - this.value) / elapsed;
            float deriv = 25.132742f;
            // Both factors have the form k·e/(k·e+1), which stays between 0 and 1 when elapsed
            // time is positive.
            float derivFactor = (deriv * elapsed) / (deriv * elapsed + 1.0f);

            float nextVelocity = GlUtil.mix(1.0f, derivFactor, this.velocity, rate * derivFactor);
            // 6.2831855 is 2π. With zero velocity and the default alpha of 0.2 the cutoff is π, so
            // an elapsed time of 0.1 gives a blend factor of about 0.24.
            float cutoff = (Math.abs(nextVelocity) * this.alpha + 0.5f) * 6.2831855f;
            float blendFactor = (cutoff * elapsed) / (cutoff * elapsed + 1.0f);
            float blendedValue = GlUtil.mix(1.0f, blendFactor, this.value, current * blendFactor);

            this.value = blendedValue;
            this.velocity = nextVelocity;
            this.last = timestamp;

            return blendedValue;
        }
    }
}
