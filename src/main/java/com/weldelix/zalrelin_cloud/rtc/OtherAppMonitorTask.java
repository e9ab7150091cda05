/*
 * Carries one GxOtherAppAudioMonitor action chosen by kind. The run method passes the stored
 * monitor to the matching static method and returns, keeping no result or state of its own.
 */
package com.weldelix.zalrelin_cloud.rtc;

/**
 * Runs one of the GxOtherAppAudioMonitor actions, selected by {@code kind}.
 */
public final class OtherAppMonitorTask implements Runnable {
    public OtherAppMonitorTask(GxOtherAppAudioMonitor monitor, int kind) {
        this.kind = kind;
        this.monitor = monitor;
    }

    public final int kind;
    public final GxOtherAppAudioMonitor monitor;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                GxOtherAppAudioMonitor.disposeWorker(this.monitor);
                return;
            }
            // Kinds 1 and 2 notify or re-evaluate rather than dispose, stop or start the worker.
            case 1: {
                GxOtherAppAudioMonitor.notifyStopped(this.monitor);
                return;
            }
            case 2: {
                GxOtherAppAudioMonitor.reevaluate(this.monitor);
                return;
            }
            case 3: {
                GxOtherAppAudioMonitor.stopWorker(this.monitor);
                return;
            }
            // Any kind outside 0 through 3, such as 4 or -1, starts the worker.
            default: {
                GxOtherAppAudioMonitor.startWorker(this.monitor);
            }
        }
    }
}
