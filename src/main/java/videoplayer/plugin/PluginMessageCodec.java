package videoplayer.plugin;

import io.flutter.plugin.common.StandardMessageCodec;

/**
 * The message codec of the video player's channels. The engine hands messages over as objects, so
 * the events and track data pass as they are and there is nothing more to encode.
 */
public class PluginMessageCodec extends StandardMessageCodec {
}
