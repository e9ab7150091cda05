/*
 * A fixed 1434-float array paired with a dirty flag that starts false.
 */
package app.render;

public final class FloatBuffers {
    public final float[] values = new float[1434];
    public boolean dirty;
}
