// Stand-in for media3's merging media period internals (renamed; app/detection/MultiAdapter): a child
// period with its track groups, once prepared, the groups gathered, and the loading callback that a
// child calls.
package app.source

import androidx.media3.common.TrackGroup

class Holder {
    lateinit var trackGroups: TrackSet

    fun assertPrepared() = check(::trackGroups.isInitialized) { "not prepared" }
}

interface Prepared {
    fun onReady(holder: Holder)
}

class TrackSet(val items: Array<TrackGroup?>) {
    val length: Int get() = items.size

    fun get(index: Int): TrackGroup? = items[index]
}
