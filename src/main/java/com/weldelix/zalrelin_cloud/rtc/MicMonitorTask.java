/*
 * Packages a single GxMicMonitor action, chosen by kind, so it can be queued wherever a Runnable
 * is accepted. The monitor is fixed at construction and passed unchanged to the chosen static
 * method.
 */
package com.weldelix.zalrelin_cloud.rtc;

/**
 * Runs one of the GxMicMonitor actions, selected by {@code kind}.
 */
public final class MicMonitorTask implements Runnable {
    public MicMonitorTask(GxMicMonitor monitor, int kind) {
        this.kind = kind;
        this.monitor = monitor;
    }

    public final int kind;
    public final GxMicMonitor monitor;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GxMicMonitor.stopWorkerTask(this.monitor);
                return;
            }
            case 1: {
                GxMicMonitor.disposeOnWorker(this.monitor);
                return;
            }
            case 2: {
                GxMicMonitor.startOnWorker(this.monitor);
                return;
            }
            // Kinds 3 and above, and negative kinds, publish a focus change.
            default: {
                GxMicMonitor.publishFocusChange(this.monitor);
            }
        }
    }
}
