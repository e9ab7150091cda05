// Stand-in for a renamed Play services settings query: reads one value from the settings content
// provider of c0_2's context.
package query

import android.content.Context
import com.google.android.gms.internal.auth.X_2
import com.google.android.gms.internal.auth.c0_2

class ValueQuery(val kind: Int, val reader: c0_2, val name: String?) {
    fun execute(): Any? {
        val context = reader.b as Context
        context.contentResolver.query(X_2.a, null, null, arrayOf(name), null)?.use {
            return if (it.moveToFirst()) it.getString(1) else null
        }
        return null
    }
}
