package videoplayer.plugin;

import android.content.Context;
import android.net.Uri;

import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import asset.VideoAsset;
import media.MediaItem;
import media.MediaItemBuilder;
import source.DefaultMediaSourceFactory;
import source.MediaSourceFactory;

public final class RtspMediaSourceFactory extends VideoAsset {
    public final int sourceType;

    public RtspMediaSourceFactory(String url, int sourceType) {
        this.sourceType = sourceType;
        super(url, 2);
    }

    @Override
    public final MediaItem getMediaItem() {
        switch (this.sourceType) {
            case 0: {
                MediaItemBuilder builder = new MediaItemBuilder();
                builder.uri = Uri.parse((String) this.url);
                return builder.build();
            }
            default: {
                MediaItemBuilder builder = new MediaItemBuilder();
                builder.uri = Uri.parse((String) this.url);
                return builder.build();
            }
        }
    }

    @Override
    public final MediaSourceFactory getMediaSourceFactory(Context context) {
        // Type 0 uses the default factory, every other type the RTSP one.
        switch (this.sourceType) {
            case 0:
                return new DefaultMediaSourceFactory(context);
            default:
                return new RtspMediaSource.Factory();
        }
    }
}
