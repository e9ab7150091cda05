// Stand-in for the Flutter engine (io.flutter.view.TextureRegistry): each entry is a real SurfaceTexture.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.util.concurrent.atomic.AtomicLong;

public class TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    public SurfaceTextureEntry createSurfaceTexture() {
        SurfaceTexture texture = new SurfaceTexture(false);
        long id = nextId.getAndIncrement();
        return new SurfaceTextureEntry() {
            @Override public SurfaceTexture surfaceTexture() { return texture; }

            @Override public long id() { return id; }

            @Override public void release() { texture.release(); }
        };
    }

    /** A producer whose surface is a real SurfaceTexture's, sized by setSize. */
    public SurfaceProducer createSurfaceProducer() {
        SurfaceTexture texture = new SurfaceTexture(false);
        Surface surface = new Surface(texture);
        long id = nextId.getAndIncrement();
        return new SurfaceProducer() {
            @Override public long id() { return id; }

            @Override public void setSize(int width, int height) { texture.setDefaultBufferSize(width, height); }

            // The engine here never takes the surface back, so the callback is never called.
            @Override public void setCallback(Callback callback) { }

            @Override public Surface getSurface() { return surface; }

            @Override public void release() {
                surface.release();
                texture.release();
            }
        };
    }

    public interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }

    public interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        void setCallback(Callback callback);

        Surface getSurface();

        void release();

        interface Callback {
            default void onSurfaceAvailable() { }

            void onSurfaceCleanup();
        }
    }
}
