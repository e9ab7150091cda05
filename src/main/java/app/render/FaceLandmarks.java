package app.render;

/**
 * Fixed-size buffers: two pupil values and 468 floats each for vertices and texture coordinates.
 */
public final class FaceLandmarks {
    public final float[] pupilCenters = new float[2];
    public final float[] meshVertices = new float[468 * 1];
    public final float[] meshTexCoords = new float[468 * 1];
}
