package com.mivono.user.gc_streaming

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import videoplayer.plugin.VideoPrefetchHandler

/** The app's start: registers every plug-in, as Flutter's generated registrant does. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(com.weldelix.zalrelin_cloud.rtc.ZalrelinClientPlugin())
        VideoPrefetchHandler(this, flutterEngine.dartExecutor)
        flutterEngine.plugins.add(app.vap.VapPlugin())
    }
}
