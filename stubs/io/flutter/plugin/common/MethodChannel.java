// Stand-in for the Flutter engine (io.flutter.plugin.common.MethodChannel).
// A reply travels back as an envelope: [value] for success, [code, message, details] for an error,
// null for not implemented. Each call may be answered once.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public MethodChannel(BinaryMessenger messenger, String name, Object codec) {
        this(messenger, name);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> {
                    MethodCall call = (MethodCall) message;
                    try {
                        handler.onMethodCall(call, new ReplyResult(reply));
                    } catch (RuntimeException e) {
                        new ReplyResult(reply).error("error", e.getMessage(), null);
                    }
                });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null
                : reply -> deliver(reply, callback));
    }

    /** Hands an envelope to a Result: what Dart's side and the app both use to read a reply. */
    public static void deliver(Object envelope, Result result) {
        if (envelope == null) {
            result.notImplemented();
            return;
        }
        Object[] parts = (Object[]) envelope;
        if (parts.length == 1) result.success(parts[0]);
        else result.error((String) parts[0], (String) parts[1], parts[2]);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** Answers once, on the main thread, as the engine requires. */
    private static final class ReplyResult implements Result {
        private final BinaryMessenger.BinaryReply reply;
        private final AtomicBoolean done = new AtomicBoolean();

        ReplyResult(BinaryMessenger.BinaryReply reply) {
            this.reply = reply;
        }

        private void send(Object envelope) {
            if (!done.compareAndSet(false, true)) throw new IllegalStateException("Reply already submitted");
            new Handler(Looper.getMainLooper()).post(() -> reply.reply(envelope));
        }

        @Override public void success(Object result) { send(new Object[]{result}); }

        @Override public void error(String code, String message, Object details) {
            send(new Object[]{code, message, details});
        }

        @Override public void notImplemented() { send(null); }
    }
}
