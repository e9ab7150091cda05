/*
 * An Action whose result depends on kind, used by StreamRegistry for its two lazy values. Kind 0
 * returns the registry's camera info value as a ModelType. Any other kind builds a read-only map
 * from each registered surface to the StreamId of its output in the stream graph.
 */
package app.camera

import androidx.camera.core.impl.DeferrableSurface
import camera.OutputConfig
import camera.OutputStream
import camera.StreamId
import functions.Action
import graph.ModelType
import maps.MapUtils

class CaptureConfigSupplier(
    val option: StreamRegistry,

    val kind: Int) : Action {
    override operator fun invoke(): Any? {
        return when (kind)  {
            0 -> {
                option.cameraInfoProvider.get() as ModelType
            }
            else -> {
                // A LinkedHashMap keeps the iteration order of the surface map.
                val destination = LinkedHashMap<DeferrableSurface, StreamId>()
                val registry = option
                val surfaceMap = registry.surfaceMapProvider.get() as Map<*, *>

                for (entry in surfaceMap.entries) {
                    val key = entry.key as OutputConfig
                    val surface = entry.value as DeferrableSurface
                    // This is fetched again for each entry, through the registry's
                    // streamConfigLazy.
                    val streamGraph = registry.getStreamConfig().streamGraph
                    val output = streamGraph.outputs[key] as OutputStream?
                    if (output != null) {
                        val id = output.id
                        destination[surface] = StreamId(id)
                    }
                }
                MapUtils.readOnly(destination)
            }
        }

    }
}
