// Stand-in for the Flutter engine (io.flutter.plugin.common.StandardMethodCodec): calls and replies
// pass in memory unencoded, so it only keeps the message codec it was made with.
package io.flutter.plugin.common;

public class StandardMethodCodec {
    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }
}
