/*
 * Keeps one final FrameRenderer reference, set in the constructor and never reassigned.
 */
package app.render;

public final class OwnerHolder {
    public final FrameRenderer owner;

    public OwnerHolder(FrameRenderer owner) {
        this.owner = owner;
    }
}
