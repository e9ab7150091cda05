/*
 * Defers a capture start or cancel notification. Mode 0 calls onCaptureStarted and any other mode
 * onCaptureCancelled. Each gets the int id that PermissionCallback.resolveId derives from the
 * payload at the time run executes.
 */
package app.bridge;

public final class IntDispatchTask implements Runnable {

    public final capture.CaptureCallbackHolder target;
    public final camera.EventPayload payload;
    public final int mode;

    public IntDispatchTask(capture.CaptureCallbackHolder target,
                           PermissionCallback permissionCallback,
                           camera.EventPayload payload,
                           int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                target.onCaptureStarted(PermissionCallback.resolveId(payload));
                return;
            default:
                target.onCaptureCancelled(PermissionCallback.resolveId(payload));
                return;
        }
    }
}
