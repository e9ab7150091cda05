// Stand-in for renamed camera2-pipe internals that app/camera/DeferredAction kind 0 names: what builds a
// camera config from the mode, the feature config (null when the feature is off), the settings and the
// two stream maps.
package app.bridge

import core.CameraSettings
import state.FeatureConfig

interface ConfigBuilder {
    fun build(
        mode: Int,
        config: FeatureConfig?,
        flag: Boolean,
        settings: CameraSettings,
        extra: Any?,
        primaryMap: Map<*, *>,
        secondaryMap: Map<*, *>,
    ): Any?
}
