/*
 * Mutable box given by its center, width and height, with a fixed rotation, compared and hashed by
 * value.
 */
package app.render;

public final class DirectRoi {
    public final float rot;
    public float cx;
    public float cy;
    public float w;
    public float h;

    public DirectRoi(float cx, float cy, float w, float h, float rot) {
        this.cx = cx;
        this.cy = cy;
        this.w = w;
        this.h = h;
        this.rot = rot;
    }

    /**
     * Float.compare counts NaN as equal to itself and 0.0f as different from -0.0f, which matches
     * Float.hashCode below.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DirectRoi other2)) return false;
        if (Float.compare(this.cx, other2.cx) != 0) return false;
        if (Float.compare(this.cy, other2.cy) != 0) return false;
        if (Float.compare(this.w, other2.w) != 0) return false;
        if (Float.compare(this.h, other2.h) != 0) return false;
        return Float.compare(this.rot, other2.rot) == 0;
    }

    /**
     * Combines all five fields with multiplier 31. Changing cx, cy, w or h after the object goes
     * into a hash set or map changes its hash, so it can no longer be found there.
     */
    public int hashCode() {
        int result = Float.hashCode(this.cx);
        result = 31 * result + Float.hashCode(this.cy);
        result = 31 * result + Float.hashCode(this.w);
        result = 31 * result + Float.hashCode(this.h);
        return 31 * result + Float.hashCode(this.rot);
    }

    public String toString() {
        return "DirectRoi(cx=" + this.cx + ", cy=" + this.cy + ", w=" + this.w + ", h=" + this.h + ", rot=" + this.rot + ")";
    }
}
