// Stand-in for renamed camera interop callbacks (app/bridge/DispatchRunnable kinds 23 and 24): the
// delegate that applies capture settings, and whether the camera is ready.
package camera

import config.ConfigDelegate

class CameraCallbacks(val delegate: ConfigDelegate) {
    @Volatile var ready = false
}
