package com.weldelix.zalrelin_cloud.music;

import java.util.concurrent.Executor;

/** Executor that hands each command to the {@link MusicInterruptionWatcher}. */
public final class WatcherExecutor implements Executor {
    public WatcherExecutor(MusicInterruptionWatcher watcher) { this.watcher = watcher; }
    public final MusicInterruptionWatcher watcher;

    /**
     * The command is never run directly here; it is only handed to runOnWatcher along with this
     * watcher.
     */
    @Override
    public void execute(Runnable command) { MusicInterruptionWatcher.runOnWatcher(watcher, command); }
}
