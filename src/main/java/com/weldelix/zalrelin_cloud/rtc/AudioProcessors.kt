/*
 * Holds string-keyed renderers and visualizers for one GxAudioTrack; cleanup detaches or stops
 * each one, then empties both maps.
 */
package com.weldelix.zalrelin_cloud.rtc

// --- Audio Processing ---

internal class AudioProcessors(val track: GxAudioTrack) {
    val renderers = mutableMapOf<String, AudioRenderer>()
    val visualizers = mutableMapOf<String, Visualizer>()
    fun cleanup() {
        renderers.values.forEach { it.detach() }
        renderers.clear()
        visualizers.values.forEach { it.stop() }
        visualizers.clear()
    }
}
