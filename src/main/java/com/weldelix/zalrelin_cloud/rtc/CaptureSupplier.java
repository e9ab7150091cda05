/*
 * Deferred factory for a GxCaptureSwitcher effect on the stored session id. Every invoke calls
 * createAec for kind 0 or createNs for any other kind, and returns the result typed as Object.
 */
package com.weldelix.zalrelin_cloud.rtc;

/**
 * Creates one of the GxCaptureSwitcher effects, selected by {@code kind}.
 */
public final class CaptureSupplier implements E7.a_2 {
    public CaptureSupplier(int sessionId, int kind) {
        this.kind = kind;
        this.value = sessionId;
    }

    public final int kind;
    public final int value;

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0: {
                return GxCaptureSwitcher.createAec(this.value);
            }
            default: {
                return GxCaptureSwitcher.createNs(this.value);
            }
        }
    }
}
