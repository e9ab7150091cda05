// Stand-in for the Flutter engine (io.flutter.plugin.common.MessageCodec): values pass in memory
// unencoded, so a codec carries no methods here.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
