/*
 * Ties a stream configuration and a surface map to a registry for one camera. Both values come
 * from CaptureConfigSupplier actions that read this registry's own providers: kind 0 for the
 * configuration and kind 1 for the surface-to-StreamId map. mapToStreamIds then translates
 * surfaces into stream ids through that map.
 */
package app.camera

import androidx.camera.core.impl.DeferrableSurface
import camera.StreamId
import core.CameraHandle
import core.CameraSettings
import graph.ModelType
import lazyinit.Lazy
import lazyinit.LazyFactory

class StreamRegistry(
    val cameraInfoProvider: InstanceProvider,


    val streamConfigMap: CameraHandle,

    val cameraProperties: CameraSettings,
    val surfaceMapProvider: InstanceProvider
) {

    /**
     * Each supplier receives this during construction, so it must read the registry's providers
     * only when the value is requested.
     */
    val streamConfigLazy: Lazy<ModelType> =
        LazyFactory.create<ModelType>(CaptureConfigSupplier(this, kind = 0))
    val surfaceMapLazy: Lazy<Map<DeferrableSurface, StreamId>> =
        LazyFactory.create<Map<DeferrableSurface, StreamId>>(CaptureConfigSupplier(this, kind = 1))

    fun getStreamConfig(): ModelType = streamConfigLazy.getValue()

    /**
     * Surfaces missing from the map are skipped, and each hit is copied into a new StreamId. The
     * set keeps first-seen order.
     */
    fun mapToStreamIds(surfaces: Collection<DeferrableSurface>): LinkedHashSet<StreamId> {
        val set = LinkedHashSet<StreamId>()
        for (surface in surfaces) {
            val streamId = surfaceMapLazy.getValue()[surface]
            if (streamId != null) {
                set.add(StreamId(streamId.value))
            }
        }
        return set
    }
}
