/*
 * Immutable PlayerEvent carrying four long values: duration, width, height and rotation
 * correction. Two events are equal only when both have this exact class and all four fields match.
 * The hash combines the class's hash with each field in turn.
 */
package videoplayer.plugin;

import java.util.Objects;

import strings.MessageFormats;

public final class InitializationEvent extends PlayerEvent {
    public final long duration;
    public final long height;
    public final long rotationCorrection;
    public final long width;

    public InitializationEvent(long duration, long width, long height, long rotationCorrection) {
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.rotationCorrection = rotationCorrection;
    }

    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(InitializationEvent.class)) {
            return false;
        }
        if (this != obj) {
            InitializationEvent initializationEvent = (InitializationEvent) obj;
            // Objects.equals boxes each long to a Long, so this amounts to a plain value
            // comparison of each field.
            if (!Objects.equals(this.duration, initializationEvent.duration) || !Objects.equals(this.width, initializationEvent.width) || !Objects.equals(this.height, initializationEvent.height) || !Objects.equals(this.rotationCorrection, initializationEvent.rotationCorrection)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        // Starts from the class hash and adds duration, width, height, then rotation correction,
        // multiplying the running total by 31 before each add; with class hash h and every field
        // hash 0 the result is h·31^4.
        return Objects.hashCode(this.rotationCorrection) + ((Objects.hashCode(this.height) + ((Objects.hashCode(this.width) + ((Objects.hashCode(this.duration) + (InitializationEvent.class.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    public String toString() {
        StringBuilder builder = MessageFormats.newBuilder(this.duration, "InitializationEvent(duration=", ", width=");
        builder.append(this.width);
        builder.append(", height=");
        builder.append(this.height);
        builder.append(", rotationCorrection=");
        return MessageFormats.finish(builder, this.rotationCorrection, ")");
    }
}
