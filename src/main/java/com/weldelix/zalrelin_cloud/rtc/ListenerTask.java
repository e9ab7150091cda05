/*
 * Defers a start or stop notification for a ZalrelinClientPlugin. Kind 0 calls
 * ZalrelinClientPlugin$callServiceListener$1.onStart and any other kind calls its onStop, both
 * with the stored plugin.
 */
package com.weldelix.zalrelin_cloud.rtc;

/**
 * Runs one of the call service listener callbacks, selected by {@code kind}.
 */
public final class ListenerTask implements Runnable {
    public ListenerTask(ZalrelinClientPlugin pluginRef, int kind) {
        this.kind = kind;
        this.plugin = pluginRef;
    }

    public final int kind;
    public final ZalrelinClientPlugin plugin;

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                ZalrelinClientPlugin$callServiceListener$1.onStart(this.plugin);
                return;
            default: {
                ZalrelinClientPlugin$callServiceListener$1.onStop(this.plugin);
            }
        }
    }
}
