/*
 * Describes an HTTP stream from a URL, a stream type, request headers and a user agent.
 * getMediaItem attaches a manifest MIME type chosen from the stream type, which
 * DefaultMediaSourceFactory uses to pick the source kind. getMediaSourceFactory builds a
 * DefaultMediaSourceFactory that reads through an HTTP factory, wrapped in DefaultDataSource, then
 * in the factory VideoCache.createDataSourceFactory returns.
 */
package videoplayer.plugin;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import asset.VideoAsset;
import enums.EncoderStateMachine;

import java.util.HashMap;

public final class StreamingMediaSourceFactory extends VideoAsset {
    public final HashMap<String, String> headers;
    public final String userAgent;
    public final int streamType;

    public StreamingMediaSourceFactory(String url, int streamType, HashMap<String, String> headers, String userAgent) {
        super(url, 2);
        this.streamType = streamType;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    @Override
    public final MediaItem getMediaItem() {
        String mimeType;
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(Uri.parse(this.url));
        // Ordinal 2 gives the DASH type, 3 the HLS type and 1 the remaining manifest type; any
        // other value leaves the MIME type unset, so the item carries only its URI.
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
            builder.setMimeType(mimeType);
        }
        return builder.build();
    }

    @Override
    public final MediaSource.Factory getMediaSourceFactory(Context context) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setUserAgent(this.userAgent);
        // Redirects between http and https are followed instead of failing the request.
        httpFactory.setAllowCrossProtocolRedirects(true);
        HashMap<String, String> headerMap = this.headers;
        // An empty map skips setting request properties and leaves the factory's defaults; headers
        // must not be null, or isEmpty throws.
        if (!headerMap.isEmpty()) {
            httpFactory.setDefaultRequestProperties(headerMap);
        }
        CacheDataSource.Factory cacheFactory = VideoCache.createDataSourceFactory(context, new DefaultDataSource.Factory(context, httpFactory));
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(context);
        // A new data source makes the factories built for the old one stale.
        mediaSourceFactory.setDataSourceFactory(cacheFactory);
        return mediaSourceFactory;
    }
}
