// Stand-in for Firebase's data storage internals (renamed), which no registry here serves: a
// corrupt store is replaced by the holder's default value.
package com.google.firebase.datastorage

import androidx.datastore.core.CorruptionException

class a_2(@JvmField val b: Any?)

object JavaDataStorage {
    @JvmStatic
    fun b(defaultValue: Any?, exception: CorruptionException): Any? = defaultValue
}
