/*
 * Contract for a listener that is fed CaptureEvent objects and can also be reset.
 */
package app.bridge;

public interface ResettableListener {
    void onEvent(CaptureEvent event);

    void reset();
}
