/*
 * Deferred getter that calls one ZalrelinClientPlugin static accessor with the stored plugin at
 * invoke time rather than at construction. It returns the accessor's result as Object.
 */
package com.weldelix.zalrelin_cloud.rtc;

/**
 * Returns one of the ZalrelinClientPlugin values, selected by {@code kind}.
 */
public final class PluginSupplier implements E7.a_2 {
    public PluginSupplier(ZalrelinClientPlugin pluginRef, int kind) {
        this.kind = kind;
        this.plugin = pluginRef;
    }

    public final int kind;
    public final ZalrelinClientPlugin plugin;

    @Override
    public Object invoke() {
        switch (this.kind) {
            // Each case returns directly, so none falls through to the next.
            case 0:
                return ZalrelinClientPlugin.getCallState(this.plugin);
            
            case 1:
                return ZalrelinClientPlugin.getAudioDevice(this.plugin);
            case 2:
                return ZalrelinClientPlugin.getPeerConnection(this.plugin);
            
            case 3:
                return ZalrelinClientPlugin.getCallService(this.plugin);
            // Kind 4 and every value outside 0 through 3 return the result of getConfig.
            default: {
                return ZalrelinClientPlugin.getConfig(this.plugin);
            }
        }
    }
}
