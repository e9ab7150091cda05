/*
 * A LongBinaryOperator that returns the larger of two longs, fit for accumulateAndGet or a
 * LongAccumulator that tracks a running maximum.
 */
package app.render;

import java.util.function.LongBinaryOperator;

public final class MaxOperator implements LongBinaryOperator {
    @Override
    public final long applyAsLong(long left, long right) {
        return Math.max(left, right);
    }
}
