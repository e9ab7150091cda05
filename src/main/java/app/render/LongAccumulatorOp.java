/*
 * A LongUnaryOperator for AtomicLong.updateAndGet that folds one operand into a running extreme.
 * Modes 5 and 14 keep the smaller value, and every other mode, including any unknown one, keeps
 * the larger.
 */
package app.render;

import java.util.function.LongUnaryOperator;

public final class LongAccumulatorOp implements LongUnaryOperator {
    public final int mode;
    public final long operand;

    public LongAccumulatorOp(long operand, int mode) {
        this.mode = mode;
        this.operand = operand;
    }

    @Override
    public final long applyAsLong(long current) {
        long candidate = operand;
        switch (mode) {
            case 0:
                return Math.max(candidate, current);
            case 1:
                return Math.max(candidate, current);
            case 2:
                return Math.max(candidate, current);
            case 3:
                return Math.max(candidate, current);
            case 4:
                return Math.max(candidate, current);
            case 5:
                return Math.min(candidate, current);
            case 6:
                return Math.max(candidate, current);
            case 7:
                return Math.max(candidate, current);
            case 8:
                return Math.max(candidate, current);
            case 9:
                return Math.max(candidate, current);
            case 10:
                return Math.max(candidate, current);
            case 11:
                return Math.max(candidate, current);
            case 12:
                return Math.max(candidate, current);
            case 13:
                return Math.max(candidate, current);
            case 14:
                return Math.min(candidate, current);
            default:
                break;
        }
        return Math.max(candidate, current);
    }
}
