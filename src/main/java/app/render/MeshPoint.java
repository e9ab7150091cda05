/*
 * Immutable vertex reference pairing an int index with u and v coordinates, compared and hashed by
 * value.
 */
package app.render;

public final class MeshPoint {
    public final int idx;
    public final float u;
    public final float v;

    public MeshPoint(int idx, float u, float v) {
        this.idx = idx;
        this.u = u;
        this.v = v;
    }

    /**
     * Float.compare counts NaN as equal to itself and 0.0f as different from -0.0f, which matches
     * Float.hashCode; all fields are final, so the hash never changes.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MeshPoint other2)) return false;
        if (this.idx != other2.idx) return false;
        if (Float.compare(this.u, other2.u) != 0) return false;
        return Float.compare(this.v, other2.v) == 0;
    }

    public int hashCode() {
        int result = Integer.hashCode(this.idx);
        result = 31 * result + Float.hashCode(this.u);
        return 31 * result + Float.hashCode(this.v);
    }

    public String toString() {
        return "Pt(idx=" + this.idx + ", u=" + this.u + ", v=" + this.v + ")";
    }
}
