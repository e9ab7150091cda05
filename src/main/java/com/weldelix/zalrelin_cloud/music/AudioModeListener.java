/*
 * Adapts the AudioManager mode-change callback to the static
 * MusicInterruptionWatcher.handleModeChanged, passing the watcher fixed at construction together
 * with the new mode.
 */
package com.weldelix.zalrelin_cloud.music;

import android.media.AudioManager;

/** Forwards audio mode changes to the {@link MusicInterruptionWatcher}. */
public final class AudioModeListener implements AudioManager.OnModeChangedListener {
    public AudioModeListener(MusicInterruptionWatcher watcher) { this.watcher = watcher; }
    public final MusicInterruptionWatcher watcher;

    @Override
    public void onModeChanged(int mode) { MusicInterruptionWatcher.handleModeChanged(watcher, mode); }
}
