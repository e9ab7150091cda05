/*
 * Shares one standard method codec that encodes values with PluginMessageCodec.
 */
package videoplayer.plugin;

import io.flutter.plugin.common.StandardMethodCodec;

public abstract class PluginCodecs {
    public static final StandardMethodCodec codec = new StandardMethodCodec(new PluginMessageCodec());
}
