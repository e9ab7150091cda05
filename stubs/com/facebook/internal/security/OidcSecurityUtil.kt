// Stand-in for the ads SDK's sign-in token key fetch (app/webview/callbacks/WebViewCallbackTask kind 0):
// reads the key set at [url], keeps the key named [kid] in [key], then wakes the thread waiting on
// [condition].
package com.facebook.internal.security

import java.net.URL
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import org.json.JSONObject

object OidcSecurityUtil {
    @JvmStatic
    fun a(url: URL?, key: Ref.ObjectRef<String?>?, kid: String?, lock: ReentrantLock?, condition: Condition?) {
        try {
            if (url != null && key != null) key.element = JSONObject(url.readText()).optString(kid ?: "", null)
        } finally {
            lock?.withLock { condition?.signal() }
        }
    }
}
