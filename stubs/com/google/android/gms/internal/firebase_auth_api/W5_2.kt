// Stand-in for a renamed pigeon helper (app/webview/callbacks/WebViewCallbackTask kinds 3 and 4): builds
// the error a callback fails with.
package com.google.android.gms.internal.firebase_auth_api

object W5_2 {
    class FlutterError(val code: String, message: String, val details: Any?) : RuntimeException(message)

    @JvmStatic
    fun z(code: String, message: String, details: Any?): FlutterError = FlutterError(code, message, details)
}
