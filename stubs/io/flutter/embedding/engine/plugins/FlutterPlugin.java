// Stand-in for the Flutter engine (io.flutter.embedding.engine.plugins.FlutterPlugin).
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    final class FlutterPluginBinding {
        private final Context applicationContext;
        private final FlutterEngine flutterEngine;

        public FlutterPluginBinding(Context applicationContext, FlutterEngine flutterEngine) {
            this.applicationContext = applicationContext;
            this.flutterEngine = flutterEngine;
        }

        public Context getApplicationContext() { return applicationContext; }

        public FlutterEngine getFlutterEngine() { return flutterEngine; }

        public BinaryMessenger getBinaryMessenger() { return flutterEngine.getDartExecutor(); }

        public TextureRegistry getTextureRegistry() { return flutterEngine.getRenderer(); }

        public PlatformViewRegistry getPlatformViewRegistry() { return flutterEngine.getPlatformViewRegistry(); }
    }
}
