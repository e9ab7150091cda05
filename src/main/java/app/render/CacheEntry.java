/*
 * Holds a two-float range allocated up front, plus a map, value array and order list that stay
 * null until assigned.
 */
package app.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class CacheEntry {
    public final float[] range;
    public LinkedHashMap map;
    public float[] values;
    public ArrayList order;

    public CacheEntry() {
        this.range = new float[2];
    }
}
