// Stand-in for a renamed camera capture request (app/bridge/DispatchRunnable kind 0): its tag and the
// surfaces it targets.
package request

class CaptureRequest2(val tag: Any?, val targets: List<Any?>)
