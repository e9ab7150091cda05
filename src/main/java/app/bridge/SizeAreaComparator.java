package app.bridge;

import android.util.Size;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SizeAreaComparator implements Comparator {
    @Override
    public final int compare(Object a_obj, Object b_obj) {
        Size sizeA = (Size) a_obj;
        // Widening to long before multiplying keeps a large width times height from overflowing
        // int.
        Long la = (long) sizeA.getWidth() * sizeA.getHeight();
        Size sizeB = (Size) b_obj;
        return ComparisonsKt.compareValues(la, (long) sizeB.getWidth() * sizeB.getHeight());
    }
}
