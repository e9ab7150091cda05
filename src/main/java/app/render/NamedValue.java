/*
 * An immutable triple of a name, a long size and an enabled flag, all set at construction.
 */
package app.render;

public final class NamedValue {
    public final String name;
    public final long size;
    public final boolean enabled;

    public NamedValue(String name, long size, boolean enabled) {
        this.name = name;
        this.size = size;
        this.enabled = enabled;
    }
}
