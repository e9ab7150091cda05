/*
 * Orders PlacedItem objects by their coordinate field through ValueOrder.compare; any other
 * argument type fails the cast.
 */
package app.render;

import java.util.Comparator;

public final class ByCoordinateComparator implements Comparator {
    public ByCoordinateComparator() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ordering.ValueOrder.compare(((PlacedItem) obj).coordinate, ((PlacedItem) obj2).coordinate);
    }
}
