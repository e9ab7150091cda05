// Stand-in for the Flutter engine (io.flutter.plugin.platform.PlatformView).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    default void onFlutterViewAttached(View flutterView) { }

    void dispose();
}
