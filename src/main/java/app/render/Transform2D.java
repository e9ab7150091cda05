/*
 * A mutable 2D offset and scale that starts at zero offset and unit scale; IDENTITY is a single
 * shared instance whose fields can still be written.
 */
package app.render;

public final class Transform2D {
    public static final Transform2D IDENTITY = new Transform2D();
    public float x = 0.0f;
    public float y = 0.0f;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
}
