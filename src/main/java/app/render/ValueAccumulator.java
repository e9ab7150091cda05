/*
 * Combines a current long with a limit fixed at construction, keeping the larger or smaller by
 * kind. Passed to an update method such as AtomicLong.updateAndGet, it raises or lowers the stored
 * value to the limit.
 */
package app.render;

import java.util.function.LongUnaryOperator;

public final class ValueAccumulator implements LongUnaryOperator {
    public final int kind;
    public final long value;

    /**
     * The first argument is the limit stored in value and the second is the kind, the reverse of
     * the field order.
     */
    public ValueAccumulator(long limit, int kind) {
        this.kind = kind;
        this.value = limit;
    }

    // Kinds 4 and 6 keep the smaller value; all others keep the larger one
    @Override // java.util.function.LongUnaryOperator
    public final long applyAsLong(long current) {
        // For example, with value 10, kind 0 turns 7 into 10 and leaves 12 as 12, while kind 4
        // turns 12 into 10 and leaves 7 as 7.
        switch (kind) {
            case 0:
                return Math.max(current, this.value);
            case 1:
                return Math.max(current, this.value);
            case 2:
                return Math.max(current, this.value);
            case 3:
                return Math.max(current, this.value);
            case 4:
                return Math.min(current, this.value);
            case 5:
                return Math.max(current, this.value);
            case 6:
                return Math.min(current, this.value);
            case 7:
                return Math.max(current, this.value);
            case 8:
                return Math.max(current, this.value);
            case 9:
                return Math.max(current, this.value);
            case 10:
                return Math.max(current, this.value);
            case 11:
                return Math.max(current, this.value);
            case 12:
                return Math.max(current, this.value);
            case 13:
                return Math.max(current, this.value);
            case 14:
                return Math.max(current, this.value);
            default:
                return Math.max(current, this.value);
        }
    }
}
