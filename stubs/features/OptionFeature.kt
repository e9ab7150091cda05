// Stand-in for CameraX's option feature under the renamed package; no registry serves CameraX.
package features

import feature.Feature
import feature.FeatureType

enum class StabilizationMode { UNSPECIFIED, OFF, ON, PREVIEW }

abstract class OptionFeature(val option: StabilizationMode) : Feature(FeatureType.VIDEO_STABILIZATION)
