/*
 * Callback invoked with a Set once it is ready.
 */
package app.bridge;

import java.util.Set;

public interface SetCallback {
    void onSetReady(Set set);
}
