// Stand-in for renamed camera2-pipe internals that app/camera/DeferredAction kind 0 names: the camera
// settings handed on to the config build, and the layer whose held values (feature state, feature
// config, the two stream maps) it reads.
package core

interface CameraSettings

interface Layer2 {
    val featureState: Holder
    val featureConfig: Holder
    val primaryMap: Holder
    val secondaryMap: Holder

    interface Holder {
        fun getValue(): Any?
    }
}
