/*
 * Holds one tracker's point and weight buffers by reference, a VertexData config, a smoother
 * reference, a frame count, a score and two mode strings.
 */
package app.render;

public final class TrackerState {
    public static final double[] SCALES = {0.0, -4.268, 5.312};
    public final float[] points;
    public final float[] weights;
    public final geometry.VertexData config;
    public events.EventRef smoother;
    public String mouthMode;
    public String eyeMode;
    public int frameCount;
    public float score;

    public TrackerState(float[] pointBuffer, short[] texCoordBuffer, float[] weightBuffer, geometry.VertexData config) {
        this.points = pointBuffer;
        this.weights = weightBuffer;
        this.config = config;
        // The defaults match EXPRESSION_NAMES[0] and MODE_NAMES[0]: "always" and "show".
        this.mouthMode = "always";
        this.eyeMode = "show";
    }
}
