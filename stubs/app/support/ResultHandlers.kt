// Stand-in for renamed library internals that app/render/LookLoadTask's last mode calls: a holder
// that links two consumers (points and markers) for one map entry; each link is kept in [links].
package app.support

import app.geometry.Point2
import app.marker.Marker
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

object ResultHandlers {
    class Link(val from: Point2, val to: Point2, val fromMarker: Marker, val toMarker: Marker, val entry: Map.Entry<*, *>)

    open class ServiceHolder {
        val links = ArrayList<Link>()

        fun linkConsumers(from: Point2, to: Point2, fromMarker: Marker, toMarker: Marker, entry: MutableMap.MutableEntry<*, *>) {
            links.add(Link(from, to, fromMarker, toMarker, entry))
        }

        /** The webview plug-in's registrar side (app/webview/callbacks/WebViewCallbackTask kinds 3, 4). */
        var instanceManager: Any? = null
        var binaryMessenger: Any? = null

        fun getCodec(): MessageCodec<Any?> = StandardMessageCodec.INSTANCE
    }
}
