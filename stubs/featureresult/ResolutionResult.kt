// Stand-in for CameraX's feature resolution results under the renamed package; no registry serves CameraX.
package featureresult

import feature.Feature
import featuregroup.FeatureGroup

abstract class ResolutionResult

class Supported(val featureGroup: FeatureGroup) : ResolutionResult()

class Unsupported private constructor() : ResolutionResult() {
    companion object {
        @JvmField val INSTANCE = Unsupported()
    }
}

class UnsupportedUseCases(val requiredUseCases: String, val feature: Feature) : ResolutionResult()
