// Stand-in for the Flutter engine (io.flutter.plugin.platform.PlatformViewRegistry): Dart's side
// creates views by type through create().
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    /** Creates a view of a registered type and attaches it, as the engine does for a Dart widget. */
    public PlatformView create(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewTypeId);
        PlatformView view = factory.create(context, viewId, args);
        view.onFlutterViewAttached(view.getView());
        return view;
    }
}
