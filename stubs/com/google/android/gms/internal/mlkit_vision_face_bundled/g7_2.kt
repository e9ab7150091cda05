// Stand-in for a renamed Kotlin runtime helper: [a] wraps a caught Throwable as a failed result value.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import results.FailureResult

object g7_2 {
    @JvmStatic
    fun a(exception: Throwable): Any = FailureResult(exception)
}
