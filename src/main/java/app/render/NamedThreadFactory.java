/*
 * Creates threads for a kind fixed at construction and names each thread by kind. Kinds 0 and 1
 * mark their threads as daemons, and kinds 4 to 6 delegate to static factory methods of other
 * classes. Any kind outside 0 to 7 gets the default name.
 */
package app.render;

import com.weldelix.zalrelin_cloud.music.MusicMixerPlugin;
import com.weldelix.zalrelin_cloud.rtc.GxNoiseProcessor;
import com.weldelix.zalrelin_cloud.rtc.GxVoiceFx;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                Thread thread = new Thread(runnable, "zalrelin-preset-loader");
                // A daemon thread does not keep the process alive at exit.
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                // Reading INSTANCE makes sure LookRepository is initialized before its thread is
                // created.
                LookRepository looksEngine = LookRepository.INSTANCE;
                Thread thread = new Thread(runnable, "zalrelin-looks");
                thread.setDaemon(true);
                return thread;
            }
            // Kinds 2, 3, 7 and the default never call setDaemon, so they inherit the daemon
            // status of the thread calling newThread.
            case 2:
                return new Thread(runnable, "zalrelin-analysis");
            case 3:
                // Kind 3 shares kind 1's name but is not daemon-marked and skips the
                // LookRepository read.
                return new Thread(runnable, "zalrelin-looks");
            case 4:
                return MusicMixerPlugin.newMixerThread(runnable);
            case 5:
                return GxNoiseProcessor.newProcessingThread(runnable);
            case 6:
                return GxVoiceFx.newFxThread(runnable);
            case 7:
                // tika-core's SimpleThreadPoolExecutor names its threads so.
                return new Thread(runnable, "Tika Executor Thread");
            default:
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
