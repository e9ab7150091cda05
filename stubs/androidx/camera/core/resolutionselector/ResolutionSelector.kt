// Stand-in for CameraX's resolution selector (androidx.camera.core.resolutionselector), which no
// registry here serves: the strategies that the face-effects camera sets.
package androidx.camera.core.resolutionselector

import android.util.Size

class AspectRatioStrategy(val preferredAspectRatio: Int, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_NONE = 0
        const val FALLBACK_RULE_AUTO = 1
    }
}

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_NONE = 0
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(val aspectRatioStrategy: AspectRatioStrategy?, val resolutionStrategy: ResolutionStrategy?) {
    class Builder {
        /**
         * An unset aspect ratio strategy stays null in this stub, unlike CameraX, which defaults
         * to 4:3 with automatic fallback.
         */
        private var aspectRatioStrategy: AspectRatioStrategy? = null
        private var resolutionStrategy: ResolutionStrategy? = null

        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = apply { aspectRatioStrategy = strategy }
        fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { resolutionStrategy = strategy }
        fun build() = ResolutionSelector(aspectRatioStrategy, resolutionStrategy)
    }
}
