/*
 * One Runnable type for five unrelated deferred calls, chosen by mode: capture-sequence
 * completion, a camera time event, an audio-sink notice to the player, an activity-lifecycle
 * tracker step, and a video renderer event. The three-argument constructor always selects mode 3,
 * and the other takes mode from the caller. run casts owner and payload back to the types that
 * mode expects.
 */
package app.bridge;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;

import analytics.AnalyticsCollector;
import analytics.EventTime;
import app.receiver.AudioSinkHolder;
import camera.CameraEvents;
import camera.EventPayload;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import common.DeviceInfo;
import playback.ListenerEvent;
import playback.PlayerImpl;
import playback.PlayerListener;

public final class MultiDispatchTask implements Runnable {

    public final long value;
    public final Object owner;
    public final Object payload;
    public final int mode;

    public MultiDispatchTask(long value, String owner, Context payload) {
        this.mode = 3;
        this.value = value;
        this.owner = owner;
        this.payload = payload;
    }

    public MultiDispatchTask(Object owner,
                             Object payload,
                             long value,
                             int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.value = value;
    }

    @Override
    public final void run() {
        int m = mode;
        long v = value;
        Object p = payload;
        Object o = owner;
        switch (m) {
            case 0:
                ((interop.CaptureCallbackWrapper) o).captureCallback.onCaptureSequenceCompleted(
                        (CameraCaptureSession) p, -1, v);
                return;
            case 1:
                ((CameraEvents) o).onTime((EventPayload) p, v);
                return;
            case 2:
                PlayerListener listener = ((AudioSinkHolder) o).listener;
                String tag = DeviceInfo.description;
                PlayerImpl player = listener.player;
                AnalyticsCollector collector = player.collector;
                EventTime event = collector.currentEventTime();
                // Logs analytics event 26 for the current event time with payload and value.
                // Player listeners are then notified only when payload is the very object set as
                // player.output, compared by identity rather than equals.
                collector.sendEvent(event, 26, new ModelSpec(event, p, v));
                if (player.output == p) {
                    player.listeners.send(26, new ListenerEvent(3));
                }
                return;
            case 3:
                // Here owner carries a String and payload a Context, as stored by the
                // three-argument constructor.
                ActivityLifecycleTracker.b(v, (String) o, (Context) p);
                return;
            default:
                VideoRendererEventListener.EventDispatcher.d(
                        (VideoRendererEventListener.EventDispatcher) o, p, v);
        }
    }
}
