// Stand-in for a renamed camera log check: [a] asks whether [tag] logs at [level].
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.util.Log

object L4_2 {
    @JvmStatic
    fun a(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)
}
