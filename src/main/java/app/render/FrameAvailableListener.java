/*
 * Handles SurfaceTexture frame callbacks for a FrameRenderer. Each callback stamps the arrival
 * time, counts the frame in the renderer's stats and runs the renderer's onFrame task when one is
 * set.
 */
package app.render;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final FrameRenderer owner;

    public FrameAvailableListener(FrameRenderer owner) {
        this.owner = owner;
    }

    @Override // android.graphics.SurfaceTexture.OnFrameAvailableListener
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        FrameRenderer frameRenderer = this.owner;
        frameRenderer.frameTimeNs = SystemClock.elapsedRealtimeNanos();
        // A frame that arrives before the previous one was consumed counts as dropped
        if (!frameRenderer.frameAvailable.compareAndSet(false, true)) {
            frameRenderer.stats.droppedFrames.incrementAndGet();
            // pendingVsync is raised only on a drop.
            frameRenderer.pendingVsync.set(true);
        }
        // This count is unconditional, so a dropped frame is counted both as dropped and as
        // delivered.
        frameRenderer.stats.deliveredFrames.incrementAndGet();
        kotlin.jvm.functions.Function0<kotlin.Unit> frameTask = frameRenderer.getOnFrame();
        if (frameTask != null) {
            frameTask.invoke();
        }
    }
}
