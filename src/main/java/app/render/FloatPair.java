/*
 * Holds two float array references in final fields; the arrays themselves stay mutable.
 */
package app.render;

public final class FloatPair {
    public final float[] first;
    public final float[] second;

    public FloatPair(float[] first, float[] second) {
        this.first = first;
        this.second = second;
    }
}
