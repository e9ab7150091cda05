/*
 * A Runnable that carries one of three deferred jobs chosen by mode. Modes 0 and 1 forward a
 * stream-info or frame event to a CameraEvents owner, and any other mode starts a background
 * Flutter engine for a BackgroundRunner. The fields are typed Object because the two constructors
 * store different types in them. run casts them back according to mode, so mode must match what
 * was stored.
 */
package app.bridge;

import android.content.res.AssetManager;

import app.camera2.FrameMetadata;
import camera.CameraEvents;
import camera.EventData;
import camera.EventPayload;
import camera.StreamInfo;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;
import messaging.AppContextStore;
import messaging.BackgroundRunner;

public final class BackgroundIsolateTask implements Runnable {

    public final Object owner;
    public final Object payload;
    public final long handle;
    public final Object extra;
    public final int mode;

    public BackgroundIsolateTask(CameraEvents owner,
                                 EventPayload payload,
                                 long handle,
                                 EventData extra,
                                 int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.handle = handle;
        this.extra = extra;
    }

    /**
     * Fixes mode to 2, so run takes the engine start-up branch. The casts used by modes 0 and 1
     * would not fit the types stored here.
     */
    public BackgroundIsolateTask(BackgroundRunner owner,
                                 FlutterLoader payload,
                                 FlutterShellArgs extra,
                                 long handle) {
        mode = 2;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
        this.handle = handle;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((CameraEvents) owner).onStreamInfo((EventPayload) payload, handle, (StreamInfo) extra);
                return;
            case 1:
                ((CameraEvents) owner).onFrame((EventPayload) payload, handle, (FrameMetadata) extra);
                return;
            default:
                BackgroundRunner owner = (BackgroundRunner) this.owner;
                FlutterLoader loader = (FlutterLoader) payload;
                FlutterShellArgs args = (FlutterShellArgs) extra;

                // The bundle path and asset manager are fetched before the ready check, so they
                // are read on every run, even when the engine is already up.
                String appBundlePath = loader.findAppBundlePath();
                AssetManager assets = AppContextStore.context.getAssets();

                // A new engine is created only while owner is not ready. Shell arguments are
                // passed when given; otherwise the engine starts with defaults.
                if (!owner.ready.get()) {
                    if (args != null) {
                        owner.engine = new FlutterEngine(AppContextStore.context, args.toArray());
                    } else {
                        owner.engine = new FlutterEngine(AppContextStore.context);
                    }
                    FlutterCallbackInformation callbackInfo =
                            FlutterCallbackInformation.lookupCallbackInformation(handle);
                    // When the handle has no registered callback, the new engine runs no Dart code
                    // and owner.channel is left untouched.
                    if (callbackInfo != null) {
                        DartExecutor executor = owner.engine.getDartExecutor();
                        owner.channel = new MethodChannel(
                                executor,
                                "plugins.flutter.io/firebase_messaging_background");
                        // The handler is attached before the Dart callback starts, so method calls
                        // the background code makes as it starts reach owner.
                        owner.channel.setMethodCallHandler(owner);
                        executor.executeDartCallback(
                                new DartExecutor.DartCallback(assets, appBundlePath, callbackInfo));
                    }
                }
        }
    }
}
