/*
 * Carries a camera2 capture-progress notification to another thread. The session, request and
 * partial result are captured at construction and handed to the wrapped capture callback when run
 * executes.
 */
package app.bridge;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

public final class CaptureProgressTask implements Runnable {

    /**
     * Declared as CaptureCallbackHolder, but the constructor only ever assigns a
     * CaptureCallbackWrapper, which is why run can cast it to reach captureCallback.
     */
    public final capture.CaptureCallbackHolder callback;
    public final CameraCaptureSession session;
    public final CaptureRequest request;
    public final CaptureResult result;
    public final int mode;

    public CaptureProgressTask(interop.CaptureCallbackWrapper callback,
                               CameraCaptureSession session,
                               CaptureRequest request,
                               CaptureResult result,
                               int mode) {
        this.mode = mode;
        this.callback = callback;
        this.session = session;
        this.request = request;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((interop.CaptureCallbackWrapper) callback).captureCallback.onCaptureProgressed(session, request, result);
                return;
            default:
                ((interop.CaptureCallbackWrapper) callback).captureCallback.onCaptureProgressed(session, request, result);
                return;
        }
    }
}
