/*
 * GlUtil subclass whose only state is a FrameRequest reference in a final field.
 */
package app.render;

public final class ShapeWrapper extends GlUtil {
    public final FrameRequest shape;

    public ShapeWrapper(FrameRequest shape) {
        this.shape = shape;
    }
}
