// Stand-in for media3's merging media period (renamed; app/detection/MultiAdapter gathers its children's
// track groups): the children, the count still preparing, the gathered groups and the period callback;
// Sampler, which kind 13 builds with (capacity, load factor, access order), is a LinkedHashMap.
package app.tracks

import app.source.Holder
import app.source.TrackSet

typealias Sampler = java.util.LinkedHashMap<Any?, Any?>

class TrackGroupHolder(val children: List<Holder>, val callback: Callback) {
    interface Callback {
        fun onPrepared(holder: TrackGroupHolder)
        fun onContinueLoadingRequested(holder: TrackGroupHolder)
    }

    var pendingPrepareCount = children.size
    var trackGroups: TrackSet? = null
}
