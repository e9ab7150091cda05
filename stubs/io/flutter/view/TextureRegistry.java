// Stand-in for the Flutter engine (io.flutter.view.TextureRegistry): each entry is a real SurfaceTexture.
package io.flutter.view;

import android.graphics.SurfaceTexture;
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

    public interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }

    public interface SurfaceProducer {
        interface Callback {
            default void onSurfaceAvailable() { }

            void onSurfaceCleanup();
        }
    }
}
