// Stand-in for a renamed font request callback (app/bridge/MediaTask kind 5 delivers the typeface).
package font

import android.graphics.Typeface

open class FontRequestCallback(val onTypeface: (Typeface?) -> Unit) {
    fun deliver(typeface: Typeface?) {
        onTypeface(typeface)
    }
}
