// Stand-in for media3's renamed log helper: errors go to the platform log.
package app.util

import android.util.Log

object Logging {
    fun logError(message: String, error: Throwable) {
        Log.e("Logging", message, error)
    }
}
