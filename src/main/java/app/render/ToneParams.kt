package app.render

/** Skin-tone and colour adjustments of a look, in the order FaceEffectsPlugin.buildLook copies them. */
class ToneParams(
    var smoothness: Float, var brightness: Float, var redness: Float, var whiten: Float,
    var vibrance: Float, var temp: Float, var tint: Float, var sharpen: Float,
    var temporal: Float, var lutIntensity: Float, var globalTone: Float, var blemish: Float,
    var meshMask: Float, var wrinkle: Float, var eyeBag: Float, var browContrast: Float,
    var clarity: Float, var foundation: Float, var catchLight: Float, var eyeColor: Float,
    var bgDenoise: Float, var spotRemove: Float, var detailSmooth: Float,
)
