/*
 * Wraps a list of audio tracks, which the no-argument constructor leaves null. Objects.equals and
 * Objects.hashCode treat null safely, so two empty holders are equal and each hashes to 31 times
 * the class hash.
 */
package videoplayer.plugin;

import java.util.List;
import java.util.Objects;

public final class NativeAudioTrackData {
    public final List exoPlayerTracks;

    public NativeAudioTrackData() {
        this(null);
    }

    public NativeAudioTrackData(List exoPlayerTracks) {
        this.exoPlayerTracks = exoPlayerTracks;
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass().equals(NativeAudioTrackData.class) && (this == obj || Objects.equals(this.exoPlayerTracks, ((NativeAudioTrackData) obj).exoPlayerTracks));
    }

    public int hashCode() {
        return Objects.hashCode(this.exoPlayerTracks) + (NativeAudioTrackData.class.hashCode() * 31);
    }

    public String toString() {
        return "NativeAudioTrackData(exoPlayerTracks=" + this.exoPlayerTracks + ")";
    }
}
