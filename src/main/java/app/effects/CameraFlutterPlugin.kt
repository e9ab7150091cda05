/*
 * Forwards Flutter engine and activity lifecycle calls to one FaceEffectsPlugin, created when the
 * engine attaches and dropped when it detaches. Activity calls that arrive while no delegate
 * exists are ignored through the null-safe calls.
 */
package app.effects

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class CameraFlutterPlugin : FlutterPlugin, ActivityAware {

  var delegate: FaceEffectsPlugin? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val plugin = FaceEffectsPlugin()
    plugin.onAttachedToEngine(binding)
    // The field is set only after the delegate's own attach returns.
    delegate = plugin
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    delegate?.onDetachedFromEngine(binding)
    // Clearing the delegate makes any later activity callback a no-op.
    delegate = null
  }

  override fun onAttachedToActivity(activityBinding: ActivityPluginBinding) {
    delegate?.onAttachedToActivity(activityBinding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    delegate?.onDetachedFromActivityForConfigChanges()
  }

  override fun onReattachedToActivityForConfigChanges(activityBinding: ActivityPluginBinding) {
    // A reattach after a configuration change is passed on as a fresh activity attach.
    delegate?.onAttachedToActivity(activityBinding)
  }

  override fun onDetachedFromActivity() {
    delegate?.onDetachedFromActivity()
  }
}
