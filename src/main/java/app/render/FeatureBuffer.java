/*
 * Holds 1434 feature floats, zero at creation, plus a ready flag that starts false.
 */
package app.render;

public final class FeatureBuffer {
    public final float[] features = new float[1434];
    public boolean ready;
}
