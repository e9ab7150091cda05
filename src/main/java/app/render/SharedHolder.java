/*
 * Exposes one shared instance and two volatile static flags, initialized and active, both starting
 * false.
 */
package app.render;

public final class SharedHolder {
    public static final SharedHolder INSTANCE = new SharedHolder();
    public static volatile boolean initialized;
    public static volatile boolean active;
}
