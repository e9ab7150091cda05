/*
 * When attached to an engine, registers a factory built from the messenger under view type
 * flutter_vap, so every view it creates is a VapPlatformView.
 */
package app.vap

import io.flutter.embedding.engine.plugins.FlutterPlugin

class VapPlugin : FlutterPlugin {
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val registry = flutterPluginBinding.platformViewRegistry
        val messenger = flutterPluginBinding.binaryMessenger
        registry.registerViewFactory("flutter_vap", VapPlatformViewFactory(messenger))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
