// Stand-in for renamed androidx.core font request internals.
package fonts

import android.graphics.Typeface
import compat.FontCallback

class TypefaceResult(val typeface: Typeface, val result: Int)

class FailureTask(val callback: FontCallback, val reason: Int) : Runnable {
    override fun run() = callback.onTypefaceRequestFailed(reason)
}
