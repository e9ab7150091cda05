// Stand-in for androidx.datastore's corruption handler interface (renamed).
package storage

import androidx.datastore.core.CorruptionException

interface CorruptionHandler {
    fun handleCorruption(exception: CorruptionException): Any?
}
