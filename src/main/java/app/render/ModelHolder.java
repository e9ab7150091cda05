/*
 * Exception type that carries a RenderModel reference in a final field.
 */
package app.render;

public final class ModelHolder extends BackendException {
    public final RenderModel model;

    public ModelHolder(RenderModel model) {
        this.model = model;
    }
}
