/*
 * Produces zoom state lazily for a ZoomRange. Mode 0 builds the starting ZoomValue at ratio 1.0
 * within owner's max and min ratios. Any other mode wraps owner's current zoom value.
 */
package app.bridge;

import interop.ZoomValue;
import kotlin.jvm.functions.Function0;

public final class LazyStateFactory implements Function0 {

    public final int mode;
    public final ZoomRange owner;

    public LazyStateFactory(ZoomRange owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                ZoomRange o = owner;
                return new ZoomValue(1.0f, o.maxRatio, o.minRatio);
            default:
                ZoomRange o2 = owner;
                return new androidx.lifecycle.C_2((ZoomValue) o2.zoomState.getValue());
        }
    }
}
