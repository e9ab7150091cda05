/*
 * Orders Size objects by ascending pixel area.
 */
package app.bridge;

import android.util.Size;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SizeAreaComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Size sizeA = (Size) first;
        // Multiplying as long keeps large sizes from overflowing int. For example, 1920x1080
        // (2,073,600) sorts after 1280x720 (921,600), and 1080x1920 ties with 1920x1080.
        Long areaA = (long) sizeA.getWidth() * sizeA.getHeight();
        Size sizeB = (Size) second;
        return ComparisonsKt.compareValues(areaA, (long) sizeB.getWidth() * sizeB.getHeight());
    }
}
