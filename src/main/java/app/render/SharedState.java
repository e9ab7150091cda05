/*
 * Two volatile static references, a FileResolver and a SizeLimit, whose writes are visible across
 * threads.
 */
package app.render;

public final class SharedState {
    public static final SharedState INSTANCE = new SharedState();
    public static volatile storage.FileResolver listener;
    public static volatile SizeLimit holder;
}
