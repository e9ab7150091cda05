// Stand-in for renamed androidx.datastore data-source and collector internals.
package store

import stream.DataCollector

interface DataSource

/** Passes each value on to the downstream collector. */
class MappingCollector(val downstream: DataCollector<Any?>, val kind: Int) : DataCollector<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit(value)
}

/** Timestamps stored by key. */
class TimestampStore {
    private val values = HashMap<keys.TimestampKey, Long>()

    fun get(key: keys.TimestampKey): Any? = values[key]
}
