/*
 * Singleton holder for a volatile static int, so a write made on one thread is seen by others.
 */
package app.render;

public final class Generation {
    public static final Generation INSTANCE = new Generation();
    public static volatile int value;
}
