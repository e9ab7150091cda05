package app.render;

/**
 * Fixed-size buffers: two pupil values, three floats per landmark for 468 vertices and 468 floats for texture coordinates.
 */
public final class FaceLandmarks {
    public final float[] pupilCenters = new float[2];
    public final float[] meshVertices = new float[468 * 3];
    public final float[] meshTexCoords = new float[468 * 1];
}
