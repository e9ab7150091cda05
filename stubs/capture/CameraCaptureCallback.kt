// Stand-in for a renamed camera capture callback (app/bridge/MediaTask kind 0).
package capture

open class CameraCaptureCallback
