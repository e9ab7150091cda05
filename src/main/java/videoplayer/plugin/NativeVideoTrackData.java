package videoplayer.plugin;

import com.google.android.gms.internal.mlkit_vision_face_bundled.P6_2;

import java.util.List;

public final class NativeVideoTrackData {
    public final List exoPlayerTracks;

    /**
     * The no-argument form leaves exoPlayerTracks null.
     */
    public NativeVideoTrackData() {
        this(null);
    }

    public NativeVideoTrackData(List exoPlayerTracks) {
        this.exoPlayerTracks = exoPlayerTracks;
    }

    /**
     * Only an object of exactly this class can match, and it must carry a matching track list.
     */
    public boolean equals(Object obj) {
        return obj != null && obj.getClass().equals(NativeVideoTrackData.class) && (this == obj || P6_2.a(this.exoPlayerTracks, ((NativeVideoTrackData) obj).exoPlayerTracks));
    }

    public int hashCode() {
        return P6_2.b(this.exoPlayerTracks) + (NativeVideoTrackData.class.hashCode() * 31);
    }

    public String toString() {
        return "NativeVideoTrackData(exoPlayerTracks=" + this.exoPlayerTracks + ")";
    }
}
