// Stand-ins for a renamed camera coordinator and the camera-pipe configuration that carries the
// interop callbacks (app/effects/LazyFactory kinds 1 and 2).
package app.config

import app.bridge.Camera2Callbacks

class Coordinator

class PipeConfig(val callbacks: Camera2Callbacks)
