/*
 * Mutable 2D scale and offset that start as identity, with scale 1 and offset 0 on both axes;
 * INSTANCE is one shared, mutable object.
 */
package app.render;

public final class ScaleOffset {
    public static final ScaleOffset INSTANCE = new ScaleOffset();
    public float scaleX;
    public float scaleY;
    public float offsetX;
    public float offsetY;

    public ScaleOffset() {
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
    }
}
