/*
 * Checks whether HDR dynamic range can be used in a session. The camera must list HDR among its
 * supported ranges, and each use case in the session that reports its own supported ranges must
 * include HDR as well.
 */
package camera.dynamicrange

import camera.dynamicrange.DynamicRange
import camera.SessionConfig
import camerainternal.CameraInfo
import feature.Feature

class DynamicRangeFeature : Feature() {
    override val featureType: FeatureType = FeatureType.DYNAMIC_RANGE

    val requiredRange: DynamicRange = DynamicRange.HDR

    override fun isSupported(combination: SessionConfig, supportedCombination: CameraInfo): Boolean {
        val availableDynamicRanges = supportedCombination.getSupportedDynamicRanges()

        if (availableDynamicRanges.contains(requiredRange)) {
            val supportedUseCases = combination.useCases
            for (useCase in supportedUseCases) {
                val useCaseSpecificDynamicRanges = useCase.supportedDynamicRanges(supportedCombination)

                // A null list means the use case reports no ranges of its own, so it cannot veto
                // HDR. Only a non-null list that lacks HDR rejects the session.
                if (useCaseSpecificDynamicRanges != null &&
                    !useCaseSpecificDynamicRanges.contains(requiredRange)
                ) {
                    return false
                }
            }
            return true
        }
        return false
    }

    override fun toString(): String {
        return "DynamicRangeFeature(dynamicRange=$requiredRange)"
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
