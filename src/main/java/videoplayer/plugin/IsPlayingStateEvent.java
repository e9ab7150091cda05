package videoplayer.plugin;

import com.google.android.gms.internal.mlkit_vision_face_bundled.P6_2;

public final class IsPlayingStateEvent extends PlayerEvent {
    public final boolean isPlaying;

    public IsPlayingStateEvent(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    /**
     * Matches only another IsPlayingStateEvent with the same isPlaying value.
     */
    public boolean equals(Object obj) {
        return obj != null && obj.getClass().equals(IsPlayingStateEvent.class) && (this == obj || P6_2.a(this.isPlaying, ((IsPlayingStateEvent) obj).isPlaying));
    }

    public int hashCode() {
        // The class hash times 31, plus the flag's hash.
        return P6_2.b(this.isPlaying) + (IsPlayingStateEvent.class.hashCode() * 31);
    }

    public String toString() {
        return "IsPlayingStateEvent(isPlaying=" + this.isPlaying + ")";
    }
}
