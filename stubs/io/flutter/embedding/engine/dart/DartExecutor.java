// Stand-in for the Flutter engine (io.flutter.embedding.engine.dart.DartExecutor): the in-memory
// messenger between the app's channel handlers and Dart's side, which here is the example or a test.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> appHandlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private DartSide dartSide;

    /** What stands for Dart: it receives every message the app sends. */
    public interface DartSide {
        void onMessage(String channel, Object message, BinaryReply reply);
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Dart's side sends on a channel: delivered on the main thread; with no handler it gets null. */
    public void sendFromDart(String channel, Object message, BinaryReply reply) {
        main.post(() -> {
            BinaryMessageHandler handler;
            synchronized (appHandlers) {
                handler = appHandlers.get(channel);
            }
            if (handler == null) reply.reply(null);
            else handler.onMessage(message, reply);
        });
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        main.post(() -> {
            DartSide side = dartSide;
            if (side != null) side.onMessage(channel, message, callback == null ? r -> { } : callback);
            else if (callback != null) callback.reply(null);
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        synchronized (appHandlers) {
            if (handler == null) appHandlers.remove(channel);
            else appHandlers.put(channel, handler);
        }
    }
}
