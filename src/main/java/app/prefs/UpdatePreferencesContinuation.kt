package app.prefs

import functions.PackInfo

suspend fun PreferenceSet.updatePreferences(block: PackInfo): PreferenceSet {
    val newState = block(this)
    // Throws ClassCastException if the block returns anything other than a ModelType.
    newState as ModelType
    // Flag the returned state before handing it back.
    newState.state.flag.set(true)
    return newState
}
