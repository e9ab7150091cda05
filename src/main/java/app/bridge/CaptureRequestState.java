/*
 * Immutable value holding a capture request's configuration list, capture mode, flash type and
 * result, with value-based equals, hashCode and toString.
 */
package app.bridge;

import java.util.ArrayList;

import util.Interpolator;

public final class CaptureRequestState {

    public final ArrayList captureConfigs;
    public final int captureMode;
    public final int flashType;
    public final P7.u_2 result;

    public CaptureRequestState(ArrayList captureConfigs,
                               int captureMode,
                               int flashType,
                               P7.u_2 result) {
        this.captureConfigs = captureConfigs;
        this.captureMode = captureMode;
        this.flashType = flashType;
        this.result = result;
    }

    @Override
    public final boolean equals(Object other) {
        // The same reference short-circuits to true. Otherwise the object must be another
        // CaptureRequestState whose four fields all match: configs and result by equals, the two
        // ints by ==.
        if (this != other) {
            if (other instanceof CaptureRequestState) {
                CaptureRequestState state = (CaptureRequestState) other;
                if (captureConfigs.equals(state.captureConfigs)
                        && captureMode == state.captureMode
                        && flashType == state.flashType
                        && result.equals(state.result)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Seeds the hash with the config list's hash times 31. It then folds in each of the two
        // ints through Interpolator.combine with multiplier 31 and adds the result's hash, so
        // states that are equal hash alike.
        int hash = captureConfigs.hashCode() * 31;
        hash = Interpolator.combine(captureMode, hash, 31);
        hash = Interpolator.combine(flashType, hash, 31);
        return hash + result.hashCode();
    }

    @Override
    public final String toString() {
        return "CaptureRequest(captureConfigs=" + captureConfigs
                + ", captureMode=" + captureMode
                + ", flashType=" + flashType
                + ", result=" + result + ")";
    }
}
