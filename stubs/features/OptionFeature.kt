// Stand-in for CameraX's option feature under the renamed package; no registry serves CameraX.
package features

import feature.Feature

enum class StabilizationMode { UNSPECIFIED, OFF, ON, PREVIEW }

abstract class OptionFeature(val option: StabilizationMode) : Feature() {
    override val featureType: FeatureType = FeatureType.VIDEO_STABILIZATION
}
