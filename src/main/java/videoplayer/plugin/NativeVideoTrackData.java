/*
 * Wraps a list of video tracks, which may be null and is null from the no-argument constructor.
 * Null-tolerant Objects calls mean a holder with no list hashes to 31 times the class hash and
 * equals another such holder.
 */
package videoplayer.plugin;

import java.util.List;
import java.util.Objects;

public final class NativeVideoTrackData {
    public final List exoPlayerTracks;

    public NativeVideoTrackData() {
        this(null);
    }

    public NativeVideoTrackData(List exoPlayerTracks) {
        this.exoPlayerTracks = exoPlayerTracks;
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass().equals(NativeVideoTrackData.class) && (this == obj || Objects.equals(this.exoPlayerTracks, ((NativeVideoTrackData) obj).exoPlayerTracks));
    }

    public int hashCode() {
        return Objects.hashCode(this.exoPlayerTracks) + (NativeVideoTrackData.class.hashCode() * 31);
    }

    public String toString() {
        return "NativeVideoTrackData(exoPlayerTracks=" + this.exoPlayerTracks + ")";
    }
}
