package videoplayer.plugin;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;

import java.io.IOException;

/**
 * Reads one url through the video cache on the handler's pool, so that it is cached before it is
 * played. cancelled stops the task before it starts; job, once made, is cancelled with it.
 */
public final class PrefetchTask implements Runnable {
    private static final String TAG = "VideoPrefetch";
    public final VideoPrefetchHandler handler;
    public final String url;
    public volatile boolean cancelled;
    public volatile CacheWriter job;

    public PrefetchTask(VideoPrefetchHandler handler, String url) {
        this.handler = handler;
        this.url = url;
    }

    @Override
    public void run() {
        if (this.cancelled) {
            return;
        }
        Context context = this.handler.appContext;
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setAllowCrossProtocolRedirects(true);
        CacheDataSource dataSource = VideoCache.createDataSourceFactory(context, new DefaultDataSource.Factory(context, httpFactory)).createDataSource();
        this.job = new CacheWriter(dataSource, new DataSpec(Uri.parse(this.url)), null, null);
        // A cancel that came before the job was set only raised the flag.
        if (this.cancelled) {
            return;
        }
        try {
            this.job.cache();
        } catch (IOException e) {
            Log.w(TAG, "prefetch of " + this.url + " stopped: " + e);
        }
    }
}
