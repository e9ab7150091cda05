package analytics

/**
 * The one callback of a look prefetch: MediaTask kind 18 hands the url → error-code map to
 * [plugin] (a FaceEffectsPlugin), which answers [result] (a MethodChannel.Result) on its main
 * handler.
 */
class LookCallback(val plugin: Any, val result: Any)
