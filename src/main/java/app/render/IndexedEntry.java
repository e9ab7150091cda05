/*
 * Immutable record pairing an int index and count with a MorphData reference.
 */
package app.render;

public final class IndexedEntry {
    public final int index;
    public final int count;
    public final MorphData point;

    public IndexedEntry(int index, int count, MorphData point) {
        this.index = index;
        this.count = count;
        this.point = point;
    }
}
