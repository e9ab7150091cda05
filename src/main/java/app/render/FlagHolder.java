/*
 * Process-wide volatile boolean switches that start false and can be read from any thread, along
 * with a singleton instance.
 */
package app.render;

public final class FlagHolder {
    public static final FlagHolder INSTANCE = new FlagHolder();
    public static volatile boolean logTimings;
    public static volatile boolean logStages;
    public static volatile boolean debug;
}
