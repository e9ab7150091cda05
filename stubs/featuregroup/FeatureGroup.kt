// Stand-in for CameraX's feature group under the renamed package; no registry serves CameraX.
package featuregroup

import feature.Feature

enum class UseCaseType { PREVIEW, IMAGE_CAPTURE, IMAGE_ANALYSIS, VIDEO_CAPTURE }

data class FeatureGroup(val features: Set<Feature>)
