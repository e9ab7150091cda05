/*
 * Fills a 440-float table once, in the constructor, from per-band keys and a fixed offset table.
 * It also holds fixed band start offsets and three five-entry flag arrays. The gain, range, weight
 * and offset arrays stay zero here, and ready starts false.
 */
package app.render;

public final class BandTable {
    public boolean ready;
    public final float[] table = new float[440];
    public final int[] bandStarts = {0, 22, 44, 66, 88};
    public final boolean[] bandFlagsA = {false, false, false, true, true};
    public final boolean[] bandFlagsB = {true, true, false, true, true};
    public final boolean[] bandFlagsC = {false, false, true, true, true};
    public final float[] gainsA = new float[4];
    public final float[] gainsB = new float[4];
    public final float[] rangesA = new float[2];
    public final float[] rangesB = new float[2];
    public final float[] weightsA = new float[18];
    public final float[] weightsB = new float[18];
    public final float[] weightsC = new float[4];
    public final float[] offsetsA = new float[2];
    public final float[] offsetsB = new float[2];

    public BandTable() {
        float[][] offsetTable = {{-2.0f, -1.0f}, {-1.0f, 0.0f}, {-3.0f, 0.0f}, {0.0f, 1.0f}, {1.0f, 2.0f}};
        for (int band = 0; band < 11; band++) {
            // The warped value depends only on band, so all ten cells of a band share it.
            float warped = arrays.ArrayUtil.indexIn(GlUtil.bandKeys[band], GlUtil.bandOrder);
            for (int region = 0; region < 5; region++) {
                for (int sign = 0; sign < 2; sign++) {
                    // Each cell is four floats, ordered region, band, sign: 5 × 11 × 2 × 4 = 440.
                    // For example, region 1, band 3, sign 1 gives ((11 + 3) * 2 + 1) * 4 = 116.
                    // Only slots 2 and 3 of a cell are written; slots 0 and 1 stay zero.
                    int base = ((region * 11 + band) * 2 + sign) * 4;
                    table[base + 2] = warped;
                    table[base + 3] = offsetTable[region][sign];
                }
            }
        }
    }
}
