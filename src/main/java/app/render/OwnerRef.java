/*
 * Holds one final FrameRenderer reference, fixed when the object is constructed.
 */
package app.render;

public final class OwnerRef {
    public final FrameRenderer owner;

    public OwnerRef(FrameRenderer renderer) {
        this.owner = renderer;
    }
}
