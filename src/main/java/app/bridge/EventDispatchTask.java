/*
 * Defers one timed playback or camera event. Mode 0 reports a range to CameraEvents. Mode 1 hands
 * a string and two longs to a static helper on the audio renderer's event dispatcher, and any
 * other mode does the same on the video renderer side.
 */
package app.bridge;

import camera.CameraEvents;
import camera.EventPayload;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public final class EventDispatchTask implements Runnable {

    /**
     * target and arg are untyped because each mode stores a different pair. run casts them back,
     * so mode must match what was stored.
     */
    public final Object target;
    public final Object arg;
    /**
     * timeMs and duration are passed through unchanged in every mode.
     */
    public final long timeMs;
    public final long duration;
    public final int mode;

    public EventDispatchTask(Object target,
                             Object arg,
                             int mode,
                             long timeMs,
                             long duration) {
        this.mode = mode;
        this.target = target;
        this.arg = arg;
        this.timeMs = timeMs;
        this.duration = duration;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((CameraEvents) target).onRange((EventPayload) arg, timeMs, duration);
                return;
            case 1:
                AudioRendererEventListener.EventDispatcher.j(
                        (AudioRendererEventListener.EventDispatcher) target,
                        (String) arg,
                        timeMs,
                        duration);
                return;
            default:
                VideoRendererEventListener.EventDispatcher.h(
                        (VideoRendererEventListener.EventDispatcher) target,
                        (String) arg,
                        timeMs,
                        duration);
        }
    }
}
