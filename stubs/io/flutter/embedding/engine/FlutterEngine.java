// Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterEngine): holds the messenger,
// the texture and platform-view registries and the plug-ins added to it.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final TextureRegistry renderer = new TextureRegistry();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public TextureRegistry getRenderer() { return renderer; }

    public PlatformViewRegistry getPlatformViewRegistry() { return platformViewRegistry; }

    public Plugins getPlugins() { return plugins; }

    public final class Plugins {
        private final Map<Class<?>, FlutterPlugin> added = new LinkedHashMap<>();
        private ActivityPluginBinding activityBinding;

        public void add(FlutterPlugin plugin) {
            if (added.containsKey(plugin.getClass())) return;
            added.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this));
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public FlutterPlugin get(Class<? extends FlutterPlugin> type) { return added.get(type); }

        /**
         * A second call here replaces the binding without first detaching plug-ins from the old
         * one, as Flutter's registry does.
         */
        public void attachToActivity(ActivityPluginBinding binding) {
            activityBinding = binding;
            for (FlutterPlugin plugin : added.values()) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(binding);
            }
        }

        /**
         * This notifies plug-ins even when no activity is attached, while Flutter's registry then
         * only logs an error.
         */
        public void detachFromActivity() {
            activityBinding = null;
            for (FlutterPlugin plugin : added.values()) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }
}
