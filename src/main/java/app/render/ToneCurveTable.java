/*
 * Precomputes a 440-float curve table laid out as 5 rows by 11 columns by 2 sides, with 4 floats
 * per entry, and allocates fixed-size scratch arrays. The constructor fills only floats 2 and 3 of
 * each entry and leaves floats 0 and 1 at zero.
 */
package app.render;

public final class ToneCurveTable {
    public final float[] curve;
    public final int[] rowOffsets;
    public final boolean[] flagsA;
    public final boolean[] flagsB;
    public final boolean[] flagsC;
    public final float[] valuesF;
    public final float[] valuesG;
    public final float[] valuesH;
    public final float[] valuesI;
    public final float[] scratch18A;
    public final float[] scratch18B;
    public final float[] scratchL;
    public final float[] valuesN;
    public final float[] valuesO;
    public boolean ready;

    public ToneCurveTable() {
        // Row r stores pairs[r][0] for side 0 and pairs[r][1] for side 1.
        float[][] pairs = new float[][]{{-2.0f, -1.0f}, {-1.0f, 0.0f}, {-3.0f, 0.0f}, {0.0f, 1.0f}, {1.0f, 2.0f}};
        curve = new float[440];
        // The offsets step by 22, the number of entries per row (11 columns times 2 sides);
        // multiply by 4 to get a float index into curve.
        rowOffsets = new int[]{0, 22, 44, 66, 88};
        flagsA = new boolean[]{false, false, false, true, true};
        flagsB = new boolean[]{true, true, false, true, true};
        flagsC = new boolean[]{false, false, true, true, true};
        valuesF = new float[4];
        valuesG = new float[4];
        valuesH = new float[2];
        valuesI = new float[2];
        scratch18A = new float[18];
        scratch18B = new float[18];
        scratchL = new float[4];
        valuesN = new float[2];
        valuesO = new float[2];
        for (int column = 0; column < 11; column++) {
            // value is the position of this column's faceOvalWithNoseIndices entry within
            // faceOvalIndices, or -1 if it is absent; only the first 11 entries are read.
            float value = kotlin.collections.ArraysKt.indexOf(GfxPresetHelpers.faceOvalIndices, GfxPresetHelpers.faceOvalWithNoseIndices[column]);
            for (int row = 0; row < 5; row++) {
                for (int side = 0; side < 2; side++) {
                    // Example: row 1, column 3, side 1 gives ((11 + 3) * 2 + 1) * 4 = 116, so
                    // curve[118] gets value and curve[119] gets 0.0.
                    int offset = ((row * 11 + column) * 2 + side) * 4;
                    this.curve[offset + 2] = value;
                    this.curve[offset + 3] = pairs[row][side];
                }
            }
        }
    }
}
