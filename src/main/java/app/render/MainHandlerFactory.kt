/*
 * Each call creates a new Handler bound to the main looper.
 */
package app.render

import android.os.Handler
import android.os.Looper

internal object MainHandlerFactory : () -> Handler {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
