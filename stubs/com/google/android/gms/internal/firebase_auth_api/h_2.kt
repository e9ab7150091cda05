// Stand-in for a renamed credentials callback (app/render/DispatchTask kind 4 hands it the
// "unsupported" failure through [b]); it keeps the failure it was given.
package com.google.android.gms.internal.firebase_auth_api

open class h_2 {
    @Volatile var failure: Exception? = null

    fun b(e: Exception) {
        failure = e
    }
}
