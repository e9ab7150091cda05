// Stand-ins for the sign-in plug-in's renamed pigeon internals (app/bridge/DispatchRunnable kind 26):
// the reply of a call ([a] its value list, [b] what sends it), the user lookup, the error builders and
// the id-token converter.
package io.flutter.plugins.firebase.auth

import auth.AuthHolder
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult

fun interface ReplySender {
    fun reply(values: Any?)
}

class n_2(@JvmField val b: ReplySender) {
    @JvmField val a = ArrayList<Any?>()

    /** Sends [error] as the call's error reply. */
    fun a(error: GeneratedAndroidFirebaseAuth.FlutterError) {
        b.reply(listOf(error.code, error.message, null))
    }
}

object c_2 {
    @JvmStatic
    fun b(holder: AuthHolder): FirebaseUser? = holder.currentUser
}

object b_2 {
    @JvmStatic
    fun b() = GeneratedAndroidFirebaseAuth.FlutterError("no-current-user", "No user currently signed in.")

    @JvmStatic
    fun c(e: Exception) = GeneratedAndroidFirebaseAuth.FlutterError("unknown", e.message)
}

object A_2 {
    @JvmStatic
    fun h(result: GetTokenResult) = GeneratedAndroidFirebaseAuth.b_2(result.token, result.expirationTimestamp)
}

class GeneratedAndroidFirebaseAuth {
    class FlutterError(val code: String, message: String?) : RuntimeException(message)

    /** An id token and when it expires. */
    class b_2(val token: String?, val expirationTimestamp: Long)
}
