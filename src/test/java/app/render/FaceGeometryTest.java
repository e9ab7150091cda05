/*
 * Tests the pure geometry helpers in GeometryUtils and FaceMath without an Android runtime. It
 * covers the landmark convex hull, the jaw index slice and mapping a landmark into texture space.
 * It also covers the warp scale that keeps triangle area above a floor, the face basis, and a
 * sample spacing that crowds a zone.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FaceGeometryTest {
    @Test
    public void convexHullDropsInnerAndCollinearPointsAndJawLineCentresOnChin() {
        // landmarks 0..4 as (x, y, z): a 2x2 square with its centre (4) and an edge midpoint (1)
        float[] px = {0, 0, 0, 1, 0, 0, 2, 0, 0, 2, 2, 0, 1, 1, 0, 0, 2, 0};
        int[] hull = GeometryUtils.INSTANCE.convexHull$gc_streaming(new int[] {0, 1, 2, 3, 4, 5}, px, 2f, 2f);
        // Point 4 is inside the square and point 1 lies on the edge 0–2, so only the four corners
        // 0, 2, 3 and 5 remain.
        assertArrayEquals(new int[] {0, 2, 3, 5}, hull);
        int[] jaw = GeometryUtils.INSTANCE.getBASE_INDICES_SLICE();
        assertEquals(21, jaw.length);
        assertEquals(152, jaw[10]);
    }

    @Test
    public void landmarkMapsToTextureSpaceByRotationAndLens() {
        float[] out = new float[2];
        Transform2D crop = new Transform2D();
        crop.x = 0.1f;
        crop.scaleX = 0.8f;
        GeometryUtils.INSTANCE.transformPoint$gc_streaming(20, 30, 100, 200, true, 0, 0, 0, out, crop);
        // Mirrored, x = 20 of 100 becomes 0.8, and the crop maps it to (0.8 − 0.1) / 0.8. y = 30
        // of 200 becomes 1 − 0.15 = 0.85.
        assertArrayEquals(new float[] {(0.8f - 0.1f) / 0.8f, 0.85f}, out, 1e-6f);
        GeometryUtils.INSTANCE.transformPoint$gc_streaming(20, 30, 100, 200, false, 90, 0, 200, out, new Transform2D());
        // At rotation 90 with no mirror, the y-derived 0.85 moves into x and x gives 0.8.
        assertArrayEquals(new float[] {0.85f, 0.8f}, out, 1e-6f);
    }

    @Test
    public void warpLimitBasisAndSampleSpacing() {
        float[] rest = {0, 0, 1, 0, 0, 1};
        // moving the third corner down shrinks the area linearly: 20% of it is left at 0.8 of the move
        assertEquals(0.8, FaceMath.INSTANCE.maxSafeScale$gc_streaming(rest, new float[] {0, 0, 0, 0, 0, -1}, new int[] {0, 1, 2}, 0.2), 1e-9);
        // This move enlarges the triangle, so the area never reaches the 0.2 floor and the full
        // scale 1.0 is returned.
        assertEquals(1.0, FaceMath.INSTANCE.maxSafeScale$gc_streaming(rest, new float[] {0, 0, 1, 0, 0, 1}, new int[] {0, 1, 2}, 0.2), 0);

        float[] px = new float[468 * 3];
        px[263 * 3] = 100;
        px[152 * 3] = 50;
        px[152 * 3 + 1] = -80;
        FaceGeometry basis = new FaceGeometry();
        FaceMath.INSTANCE.computeBasis$gc_streaming(px, basis);
        assertEquals(100f, basis.getLength(), 0);
        // Landmark 263 sits at x = 100, which gives a basis length of 100, and the point (50, −50)
        // maps to 0.5 along it.
        assertEquals(0.5f, FaceMath.INSTANCE.mapToBasis$gc_streaming(basis, 50, -50), 1e-6f);

        double[] out = new double[20];
        FaceMath.INSTANCE.distributeSamples$gc_streaming(1, 0.4, 0.6, 0.2, 0.8, 1, out, 20, new double[512], new double[512]);
        int inZone = 0;
        int atEdge = 0;
        for (int i = 0; i < 20; i++) {
            if (i > 0) assertTrue(out[i] > out[i - 1]);
            if (out[i] >= 0.4 && out[i] <= 0.6) inZone++;
            if (out[i] <= 0.2) atEdge++;
        }
        assertEquals(0.0, out[0], 0);
        assertEquals(1.0, out[19], 0);
        // The 20 strictly increasing samples keep their ends at 0 and 1. The 0.4–0.6 zone holds
        // more than twice as many of them as the band up to 0.2.
        assertTrue(inZone > 2 * atEdge);
    }
}
