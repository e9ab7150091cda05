// Stand-in for the second copy of renamed camera interop callbacks (app/bridge/DispatchRunnable kinds
// 27 and 28): the delegate that applies capture settings, and whether the camera is ready.
package capture

import config.ConfigDelegate

class CameraCallbacksB(val delegate: ConfigDelegate) {
    @Volatile var ready = false
}
