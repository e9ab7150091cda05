/*
 * Shares one PackFactory through a static volatile field, so a write on one thread is seen by
 * others.
 */
package app.render;

public final class ModelHolder2 {
    public static volatile packs.PackFactory sharedModel;
    public static final ModelHolder2 INSTANCE = new ModelHolder2();

    public ModelHolder2() {
    }
}
