package app.render;

public final class PointBuffers {
    public final float[] ptsA;
    public final float[] ptsB;
    public final float[] ptsC;

    /**
     * Buffers are allocated once with fixed sizes of 2, 468 * 3 (three floats per landmark) and 468.
     */
    public PointBuffers() {
        this.ptsA = new float[2];
        this.ptsB = new float[468 * 3];
        this.ptsC = new float[468];
    }
}
