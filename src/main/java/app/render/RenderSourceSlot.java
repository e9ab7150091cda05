/*
 * A ModelResult variant that keeps, in a final field, the ModelData it was built from.
 */
package app.render;

public final class RenderSourceSlot extends ModelResult {
    public final ModelData source;

    public RenderSourceSlot(ModelData modelData) {
        this.source = modelData;
    }
}
