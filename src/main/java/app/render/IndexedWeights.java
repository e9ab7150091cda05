/*
 * Pairs a weight array with an index array and keeps the references passed in; note that the
 * constructor takes weights first.
 */
package app.render;

public final class IndexedWeights {
    public final int[] indices;
    public final float[] weights;

    public IndexedWeights(float[] weights, int[] indices) {
        this.indices = indices;
        this.weights = weights;
    }
}
