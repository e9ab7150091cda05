/*
 * Defers a timestamped capture callback to CameraEvents. Mode 0 calls onStarted and any other mode
 * onCompleted, passing the payload, timestamp and CaptureInfo fixed at construction.
 */
package app.bridge;

public final class TimedDispatchTask implements Runnable {

    public final camera.CameraEvents owner;
    public final camera.EventPayload payload;
    public final long timestamp;
    public final app.camera2.CaptureInfo callback;
    public final int mode;

    public TimedDispatchTask(camera.CameraEvents owner,
                             camera.EventPayload payload,
                             long timestamp,
                             app.camera2.CaptureInfo callback,
                             int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.timestamp = timestamp;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.onStarted(payload, timestamp, callback);
                return;
            default:
                owner.onCompleted(payload, timestamp, callback);
                return;
        }
    }
}
