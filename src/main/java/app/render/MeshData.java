/*
 * Plain holder for a coordinate array, an insertion-ordered map, an item list and a two-float
 * scratch array.
 */
package app.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class MeshData {
    public final float[] tmp = new float[2];
    public float[] coords;
    public LinkedHashMap indexMap;
    public ArrayList items;
}
