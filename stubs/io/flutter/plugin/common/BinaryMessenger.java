// Stand-in for the Flutter engine (io.flutter.plugin.common.BinaryMessenger): messages pass in memory as objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message from the app to Dart's side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets the app's handler for messages Dart sends on the channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
