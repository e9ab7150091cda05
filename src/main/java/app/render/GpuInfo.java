/*
 * Describes one GPU entry by id and supported flag, with an enabled flag and name derived from
 * that flag, three times that start at -1, and a checked flag.
 */
package app.render;

public final class GpuInfo {
    public final int id;
    public boolean enabled;
    public String name;
    public final boolean supported;
    public long timeA;
    public long timeB;
    public long timeC;
    public boolean checked;

    static {
        // Loading this class constructs one GpuInfoCompanion.
        new GpuInfoCompanion();
    }

    public GpuInfo(boolean supported, int id) {
        this.id = id;
        this.enabled = supported;
        // Unsupported entries start disabled, with an empty name.
        this.name = supported ? "gpu" : "";
        this.supported = supported;
        this.timeA = -1L;
        this.timeB = -1L;
        this.timeC = -1L;
    }
}
