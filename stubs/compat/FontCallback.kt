// Stand-in for a renamed font request callback (androidx.core ResourcesCompat.FontCallback).
package compat

import android.graphics.Typeface

interface FontCallback {
    fun onTypefaceRetrieved(typeface: Typeface)
    fun onTypefaceRequestFailed(reason: Int)
}
