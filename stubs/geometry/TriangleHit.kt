// Stand-in for a renamed capture-progress record (app/bridge/DispatchRunnable kind 1): the frame number
// and the partial result it carries.
package geometry

class TriangleHit(val frameNumber: Long, val partial: Any?)
