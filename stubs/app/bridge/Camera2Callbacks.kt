// Stand-in for renamed camera2-pipe interop callbacks (app/effects/LazyFactory kinds 1 and 2).
package app.bridge

class Camera2Callbacks(val deviceCallbacks: Any?, val sessionCallbacks: Any?)
