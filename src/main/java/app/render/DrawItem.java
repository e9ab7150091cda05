/*
 * Describes one draw entry. Position, data, material, flags and layer are fixed at construction,
 * while count, bounds, opacity, the AnimNode and the coordinate arrays can change. count starts at
 * 1, and coords and normals start as empty arrays rather than null, so their length can be read at
 * once.
 */
package app.render;

public final class DrawItem {
    public final int x;
    public final int y;
    public final int z;
    public final float[] data;
    public final Material material;
    public final int flags;
    public final int layer;
    public int count;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public float opacity;
    public AnimNode patch;
    public int index;
    public float[] coords;
    public float[] normals;

    public DrawItem(int x, int y, int z, float[] data, Material material, int flags, int layer) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
        this.material = material;
        this.flags = flags;
        this.layer = layer;
        this.count = 1;
        this.coords = new float[0];
        this.normals = new float[0];
    }
}
