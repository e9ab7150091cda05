package com.weldelix.zalrelin_cloud.music;

import io.flutter.plugin.common.MethodCall;

/**
 * Runs one of the MusicMixerPlugin handlers, selected by {@code kind}.
 */
public final class MixerCallTask implements Runnable {
    /**
     * What input and extra mean depends on kind; run casts them to the types that kind needs.
     */
    public MixerCallTask(MusicMixerPlugin plugin, Object input, Object extra, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.input = input;
        this.extra = extra;
    }

    public final int kind;
    public final Object input;
    public final Object extra;
    public final MusicMixerPlugin plugin;

    @Override
    public void run() {
        // Kind 0 needs input to be a MethodCall and extra to be a Reply. Any other kind needs
        // input to be a String; a wrong type throws ClassCastException.
        switch (this.kind) {
            case 0: {
                MusicMixerPlugin.handleCall(this.plugin, (MethodCall) this.input, (MusicMixerPlugin.Reply) this.extra);
                return;
            }
            default: {
                MusicMixerPlugin.handleEvent(this.plugin, (String) this.input, this.extra);
            }
        }
    }
}
