/*
 * Every invoke builds a new Handler on the main Looper rather than reusing one.
 */
package app.render

import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Lambda

/** 提供绑定主线程 Looper 的 Handler。 */
object MainHandlerProvider : Lambda<Handler>(0), () -> Handler {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
