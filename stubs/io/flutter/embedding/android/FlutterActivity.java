// Stand-in for the Flutter engine (io.flutter.embedding.android.FlutterActivity): an Activity and a
// LifecycleOwner that creates the engine, lets the app configure it, and binds the plug-ins to itself.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        // This stub configures the engine before it attaches the binding, while Flutter attaches
        // the activity first and then calls configureFlutterEngine.
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(new Binding());
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    /**
     * This body is empty, while Flutter's default registers the generated plug-ins unless the host
     * supplied the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) { }

    public FlutterEngine getFlutterEngine() { return flutterEngine; }

    @Override
    public Lifecycle getLifecycle() { return lifecycle; }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This stops at the first listener that returns true, while Flutter's binding calls every
        // listener and ORs their answers.
        for (PluginRegistry.RequestPermissionsResultListener l : new ArrayList<>(permissionListeners)) {
            if (l.onRequestPermissionsResult(requestCode, permissions, grantResults)) return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This also stops at the first true, while Flutter calls every activity-result listener.
        for (PluginRegistry.ActivityResultListener l : new ArrayList<>(resultListeners)) {
            if (l.onActivityResult(requestCode, resultCode, data)) return;
        }
    }

    private final class Binding implements ActivityPluginBinding {
        @Override public Activity getActivity() { return FlutterActivity.this; }

        @Override public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) {
            permissionListeners.add(l);
        }

        @Override public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) {
            permissionListeners.remove(l);
        }

        @Override public void addActivityResultListener(PluginRegistry.ActivityResultListener l) {
            resultListeners.add(l);
        }

        @Override public void removeActivityResultListener(PluginRegistry.ActivityResultListener l) {
            resultListeners.remove(l);
        }
    }
}
