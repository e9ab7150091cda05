/*
 * PlayerEvent holding one playing flag. Equality is limited to this exact class and the flag's
 * value, and the hash is 31 times the class hash plus the boxed flag's hash.
 */
package videoplayer.plugin;

import java.util.Objects;

public final class IsPlayingStateEvent extends PlayerEvent {
    public final boolean isPlaying;

    public IsPlayingStateEvent(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass().equals(IsPlayingStateEvent.class) && (this == obj || Objects.equals(this.isPlaying, ((IsPlayingStateEvent) obj).isPlaying));
    }

    public int hashCode() {
        return Objects.hashCode(this.isPlaying) + (IsPlayingStateEvent.class.hashCode() * 31);
    }

    public String toString() {
        return "IsPlayingStateEvent(isPlaying=" + this.isPlaying + ")";
    }
}
