/*
 * A mutable holder for a Bitmap and its Canvas together with width, timestamp, scale and offset;
 * version is the only volatile field.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class RenderTarget {
    public Bitmap bitmap;
    public Canvas canvas;
    public int width;
    public long timestamp;
    public float scaleX;
    public float scaleY;
    public float offsetX;
    public float offsetY;
    public volatile int version;
}
