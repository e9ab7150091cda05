/*
 * Returns the larger of two longs, so as an accumulator it keeps a running maximum; for example, 3
 * and 7 give 7.
 */
package app.render;

import java.util.function.LongBinaryOperator;

public final class MaxLongOperator implements LongBinaryOperator {
    public MaxLongOperator() {
    }

    @Override // java.util.function.LongBinaryOperator
    public final long applyAsLong(long first, long second) {
        return Math.max(first, second);
    }
}
