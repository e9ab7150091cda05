/*
 * Describes media from a URL and a source type, supplying both the item to play and the factory
 * that turns it into a media source. The item never depends on the type; only the factory choice
 * does.
 */
package videoplayer.plugin;

import android.content.Context;
import android.net.Uri;

import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import asset.VideoAsset;

public final class RtspMediaSourceFactory extends VideoAsset {
    public final int sourceType;

    public RtspMediaSourceFactory(String url, int sourceType) {
        super(url, 2);
        this.sourceType = sourceType;
    }

    @Override
    public final MediaItem getMediaItem() {
        // Both branches build the same item with only the parsed URI set, so no MIME type is
        // attached.
        switch (this.sourceType) {
            case 0: {
                MediaItem.Builder builder = new MediaItem.Builder();
                builder.setUri(Uri.parse(this.url));
                return builder.build();
            }
            default: {
                MediaItem.Builder builder = new MediaItem.Builder();
                builder.setUri(Uri.parse(this.url));
                return builder.build();
            }
        }
    }

    @Override
    public final MediaSource.Factory getMediaSourceFactory(Context context) {
        // Type 0 uses the default factory, every other type the RTSP one.
        switch (this.sourceType) {
            case 0:
                return new DefaultMediaSourceFactory(context);
            default:
                return new RtspMediaSource.Factory();
        }
    }
}
