package videoplayer.plugin;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

/**
 * The app's one video cache on disk (cacheDir/video_cache), shared by playback and prefetch. The
 * least recently used content is evicted past MAX_BYTES.
 */
public final class VideoCache {
    public static final long MAX_BYTES = 256L * 1024 * 1024;
    private static SimpleCache cache;
    private static File cacheFolder;

    public static synchronized SimpleCache getCache(Context context) {
        Context applicationContext = context.getApplicationContext();
        File folder = new File(applicationContext.getCacheDir(), "video_cache");
        // A cache belongs to one folder; an app with another cache directory gets its own.
        if (cache == null || !folder.equals(cacheFolder)) {
            cache = new SimpleCache(folder, new LeastRecentlyUsedCacheEvictor(MAX_BYTES), new StandaloneDatabaseProvider(applicationContext));
            cacheFolder = folder;
        }
        return cache;
    }

    /**
     * Reads go to the cache first; what is missing comes from upstreamFactory and is written to
     * the cache on the way.
     */
    public static CacheDataSource.Factory createDataSourceFactory(Context context, DataSource.Factory upstreamFactory) {
        return new CacheDataSource.Factory()
                .setCache(getCache(context))
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }
}
