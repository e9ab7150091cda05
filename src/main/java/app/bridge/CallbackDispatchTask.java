/*
 * Defers one camera lifecycle callback to whichever thread runs it. Mode 0 calls onOpened, mode 1
 * onActivated and every other mode onReleased, each with the payload captured at construction.
 */
package app.bridge;

public final class CallbackDispatchTask implements Runnable {

    public final camera.CameraEvents owner;
    public final camera.EventPayload payload;
    public final int mode;

    public CallbackDispatchTask(camera.CameraEvents owner,
                                camera.EventPayload payload,
                                int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.onOpened(payload);
                return;
            case 1:
                owner.onActivated(payload);
                return;
            default:
                owner.onReleased(payload);
                return;
        }
    }
}
