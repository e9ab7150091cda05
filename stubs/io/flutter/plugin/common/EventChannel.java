// Stand-in for the Flutter engine (io.flutter.plugin.common.EventChannel).
// Dart's side listens with MethodCall "listen"/"cancel"; events reach it as envelopes like
// MethodChannel's replies ([event], [code, message, details]); null ends the stream.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                // Unlike Flutter, a second listen does not cancel the first.
                handler.onListen(call.arguments, new Sink());
                reply.reply(new Object[]{null});
            } else if ("cancel".equals(call.method)) {
                // Cancel with no stream succeeds; Flutter answers an error.
                handler.onCancel(call.arguments);
                reply.reply(new Object[]{null});
            } else {
                reply.reply(null);
            }
        });
    }

    /**
     * Unlike Flutter's, this sink keeps sending after endOfStream or cancel.
     */
    private final class Sink implements EventSink {
        private void send(Object envelope) {
            new Handler(Looper.getMainLooper()).post(() -> messenger.send(name, envelope, null));
        }

        @Override public void success(Object event) { send(new Object[]{event}); }

        @Override public void error(String code, String message, Object details) {
            send(new Object[]{code, message, details});
        }

        @Override public void endOfStream() { send(null); }
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
