package asset;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

/**
 * A video to play: its url, the media item made for it and the factory that builds its media
 * source.
 */
public abstract class VideoAsset {
    public final String url;
    public final int kind;

    public VideoAsset(String url, int kind) {
        this.url = url;
        this.kind = kind;
    }

    public abstract MediaItem getMediaItem();

    public abstract MediaSource.Factory getMediaSourceFactory(Context context);
}
