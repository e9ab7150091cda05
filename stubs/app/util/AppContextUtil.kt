// Stand-in for a renamed context helper: the application context, or the context itself when it has none.
package app.util

import android.content.Context

object AppContextUtil {
    @JvmStatic
    fun getPersistentApplicationContext(context: Context): Context = context.applicationContext ?: context
}
