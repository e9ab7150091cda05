package videoplayer.plugin;

import android.content.Context;
import android.net.Uri;

import asset.VideoAsset;
import cache.CacheDataSourceFactory;
import datasource.DataSourceFactory;
import datasource.HttpDataSourceFactory;
import enums.EncoderStateMachine;
import media.MediaItem;
import media.MediaItemBuilder;
import source.DefaultMediaSourceFactory;
import source.FactoryLoader;
import source.MediaSourceFactory;
import upstream.DefaultDataSourceFactory;

import java.util.HashMap;

/**
 * Builds the media item and source factory for an HTTP stream, with optional headers and a mime
 * type chosen by stream type.
 */
public final class StreamingMediaSourceFactory extends VideoAsset {
    public final HashMap<String, String> headers;
    public final String licenseUrl;
    public final int streamType;

    /**
     * headers must not be null, because getMediaSourceFactory calls isEmpty on it.
     */
    public StreamingMediaSourceFactory(String url, int streamType, HashMap<String, String> headers, String licenseUrl) {
        super(url, 2);
        this.streamType = streamType;
        this.headers = headers;
        this.licenseUrl = licenseUrl;
    }

    @Override
    public final MediaItem getMediaItem() {
        String mimeType;
        MediaItemBuilder builder = new MediaItemBuilder();
        builder.uri = Uri.parse((String) this.url);
        // Ordinal 1 maps to Smooth Streaming, 2 to DASH and 3 to HLS. Any other value leaves the
        // mime type unset.
        int ordinal = EncoderStateMachine.ordinal(this.streamType);
        if (ordinal == 1) {
            mimeType = "application/vnd.ms-sstr+xml";
        } else if (ordinal == 2) {
            mimeType = "application/dash+xml";
        } else if (ordinal != 3) {
            mimeType = null;
        } else {
            mimeType = "application/x-mpegURL";
        }
        if (mimeType != null) {
            builder.mimeType = mimeType;
        }
        return builder.build();
    }

    @Override
    public final MediaSourceFactory getMediaSourceFactory(Context context) {
        HttpDataSourceFactory httpFactory = new HttpDataSourceFactory();
        httpFactory.userAgent = this.licenseUrl;
        // Redirects are followed, and headers are only set when the map has entries.
        httpFactory.followRedirects = true;
        HashMap<String, String> headerMap = this.headers;
        if (!headerMap.isEmpty()) {
            httpFactory.setHeaders(headerMap);
        }
        // Network reads go through the VideoCache wrapper around the default data source.
        CacheDataSourceFactory cacheFactory = VideoCache.createDataSourceFactory(context, new DefaultDataSourceFactory(context, httpFactory));
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(context);
        mediaSourceFactory.dataSourceFactory = cacheFactory;
        FactoryLoader loader = mediaSourceFactory.factoryLoader;
        // A new data source makes the factories built for the old one stale.
        if (cacheFactory != (DataSourceFactory) loader.dataSourceFactory) {
            loader.dataSourceFactory = cacheFactory;
            ((HashMap) loader.factorySuppliers).clear();
            ((HashMap) loader.factories).clear();
        }
        return mediaSourceFactory;
    }
}
