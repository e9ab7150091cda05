// Stand-ins for a renamed camera request and its listener (app/bridge/MediaTask kind 1 reports an
// aborted request).
package camera

class RequestInfo(val requestNumber: Long)

interface RequestListener {
    fun onAborted(request: RequestInfo)
}
