// Stand-ins for renamed camera interop internals that app/bridge/DispatchRunnable kinds 0, 1 and 25
// name: the converter from the session the app holds to the one the capture callbacks are given, and a
// processor of tagged map entries.
package app.bridge

import app.marker.Marker

object SessionConverter {
    /** The session as the callbacks see it: the app's session object itself. */
    fun convert(session: Any?): Any? = session
}

class EntryProcessor {
    val processed = ArrayList<Pair<Marker, Map.Entry<*, *>>>()

    fun process(marker: Marker, entry: Map.Entry<*, *>) {
        processed.add(marker to entry)
    }
}
