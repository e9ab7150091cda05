// Stand-ins for the webview plug-in's renamed pigeon classes (app/webview/callbacks/WebViewCallbackTask
// kinds 3 and 4): the WebViewClient host and its API with the registrar, and the reply handlers of a
// callback sent to Dart.
package webviewapi

import app.support.ResultHandlers.ServiceHolder
import io.flutter.plugin.common.BasicMessageChannel

class WebViewClientApi(val holder: ServiceHolder)

class WebViewClientHost(val api: WebViewClientApi)

/** Keeps what Dart answered to a callback. */
class ResponseCallback(val kind: Int) : (Any?) -> Unit {
    var answer: Any? = null

    override fun invoke(reply: Any?) {
        answer = reply
    }
}

class ReplyCallback(val callback: ResponseCallback, val kind: Int) : BasicMessageChannel.Reply<Any?> {
    override fun reply(reply: Any?) = callback.invoke(reply)
}
