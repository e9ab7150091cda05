/*
 * Groups a bitmap and its canvas with offset, scale, rotation and timestamp; frameCount is
 * volatile so reads across threads see updates.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class FrameBuffer {
    public Bitmap bitmap;
    public Canvas canvas;
    public float offsetX, offsetY;
    public float scaleX, scaleY;
    public int rotation;
    public long timestampNs;
    public volatile int frameCount;
}
