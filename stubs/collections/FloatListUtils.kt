// Stand-in for a renamed collection helper (app/webview/callbacks/WebViewCallbackTask kinds 3 and 4):
// the values as a list, in order.
package collections

object FloatListUtils {
    @JvmStatic
    fun wrap(vararg values: Any?): List<Any?> = values.toList()
}
