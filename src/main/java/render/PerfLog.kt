package render

import android.util.Log
import java.util.Locale

/**
 * One part of the capture-stats report (SwitchRunnable kind 1): the first [count] of [args] are
 * put into [format], the part is logged and returned.
 */
object PerfLog {
    @JvmStatic
    fun log(count: Int, format: String, args: Array<Any?>): String {
        val part = String.format(Locale.US, format, *args.copyOf(count))
        Log.d("PerfLog", part)
        return part
    }
}
