/*
 * Pairs a name with a long timestamp and an enabled flag, all final and set once in the
 * constructor.
 */
package app.render;

public final class NamedTimestamp {
    public final String name;
    public final long timestamp;
    public final boolean enabled;

    public NamedTimestamp(String name, long timestamp, boolean enabled) {
        this.name = name;
        this.timestamp = timestamp;
        this.enabled = enabled;
    }
}
