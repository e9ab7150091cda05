// Stand-in for the Flutter engine (io.flutter.plugin.common.BasicMessageChannel): messages pass in memory
// to Dart's side of the channel, and its answer comes back to the reply.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public void send(T message, Reply<T> callback) {
        messenger.send(name, message, callback == null ? null : reply -> callback.reply((T) reply));
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
