package app.render

/** Face-reshape strengths of a look, in the order FaceEffectsPlugin.buildLook copies them. */
class ReshapeParams(
    var faceSlim: Float, var bigEyes: Float, var chin: Float, var jawV: Float, var forehead: Float,
    var nose: Float, var eyeDistance: Float, var eyeTilt: Float, var eyeHeight: Float,
    var eyePosition: Float, var browHeight: Float, var browTilt: Float, var noseLength: Float,
    var noseTip: Float, var noseBridge: Float, var mouthWidth: Float, var lipFullness: Float,
    var smileLift: Float, var mouthPosition: Float, var cheekbones: Float, var jawWidth: Float,
    var chinWidth: Float,
)
