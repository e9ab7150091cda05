// Stand-in for a renamed runnable (androidx.core fonts callback delivery) merged into a Play library.
package com.google.android.gms.internal.play_billing

import android.graphics.Typeface
import compat.FontCallback

class e0_2(val kind: Int, val callback: FontCallback, val typeface: Typeface) : Runnable {
    override fun run() = callback.onTypefaceRetrieved(typeface)
}
