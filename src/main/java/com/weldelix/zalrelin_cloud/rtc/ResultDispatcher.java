package com.weldelix.zalrelin_cloud.rtc;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Passes a value and the pending result to one of the ZalrelinClientPlugin
 * handlers, selected by {@code kind}.
 */
public final class ResultDispatcher implements E7.l {
    public ResultDispatcher(ZalrelinClientPlugin pluginRef, MethodChannel.Result resultRef, int kind) {
        this.kind = kind;
        this.plugin = pluginRef;
        this.result = resultRef;
    }

    public final int kind;
    public final ZalrelinClientPlugin plugin;
    public final MethodChannel.Result result;

    @Override
    public Object invoke(Object arg) {
        // The argument type depends on kind: 0 expects a Map, 1 a String, and any other kind a
        // ZalrelinCallService.Outcome. A mismatch throws ClassCastException before the handler runs.
        // The default branch passes its arguments in a different order.
        switch (this.kind) {
            case 0:
                return ZalrelinClientPlugin.handleMapResult(this.plugin, this.result, (Map<String, ?>) arg);
            
            case 1:
                return ZalrelinClientPlugin.handleStringResult(this.plugin, this.result, (String) arg);
            
            default:
                return ZalrelinClientPlugin.handleOutcome((ZalrelinCallService.Outcome) arg, this.result, this.plugin);
        }
    }
}
