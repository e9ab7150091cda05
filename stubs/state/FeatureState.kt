// Stand-in for renamed camera2-pipe internals that app/camera/DeferredAction kind 0 names: whether a
// camera feature is on, and its config's mode.
package state

interface FeatureState {
    fun isEnabled(): Boolean
}

interface FeatureConfig {
    val mode: Int
}
