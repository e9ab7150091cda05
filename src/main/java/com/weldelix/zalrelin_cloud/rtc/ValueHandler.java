/*
 * Single-argument function that unboxes or casts its value and forwards it, with the stored
 * plugin, to one of six ZalrelinClientPlugin handlers. It returns whatever that handler returns.
 */
package com.weldelix.zalrelin_cloud.rtc;

import java.util.Map;

/**
 * Passes a value to one of the ZalrelinClientPlugin setters, selected by
 * {@code kind}.
 */
public final class ValueHandler implements E7.l {
    public ValueHandler(ZalrelinClientPlugin pluginRef, int kind) {
        this.kind = kind;
        this.plugin = pluginRef;
    }

    public final int kind;
    public final ZalrelinClientPlugin plugin;

    @Override
    public Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                // A null value throws NullPointerException while unboxing, and a non-Integer
                // throws ClassCastException. Kind 2 behaves the same way for Boolean.
                return ZalrelinClientPlugin.applyIntSetting(this.plugin, ((Integer) value).intValue());
            
            case 1:
                return ZalrelinClientPlugin.applyMapSetting(this.plugin, (Map<String, ?>) value);
            case 2:
                return ZalrelinClientPlugin.applyFlag(this.plugin, ((Boolean) value).booleanValue());
            
            case 3:
                return ZalrelinClientPlugin.applyConfigMap(this.plugin, (Map<String, ?>) value);
            case 4:
                return ZalrelinClientPlugin.handleConfigMap(this.plugin, (Map<String, ?>) value);
            // Kind 5 and any unlisted kind treat the value as an audio map.
            default: {
                return ZalrelinClientPlugin.handleAudioMap(this.plugin, (Map<String, ?>) value);
            }
        }
    }
}
