package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FaceGeometryTest {
    @Test
    public void convexHullDropsInnerAndCollinearPointsAndJawLineCentresOnChin() {
        // landmarks 0..4 as (x, y, z): a 2x2 square with its centre (4) and an edge midpoint (1)
        float[] px = {0, 0, 0, 1, 0, 0, 2, 0, 0, 2, 2, 0, 1, 1, 0, 0, 2, 0};
        int[] hull = GeometryUtils.INSTANCE.convexHull$gc_streaming(new int[] {0, 1, 2, 3, 4, 5}, px, 2f, 2f);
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
        assertArrayEquals(new float[] {(0.8f - 0.1f) / 0.8f, 0.85f}, out, 1e-6f);
        GeometryUtils.INSTANCE.transformPoint$gc_streaming(20, 30, 100, 200, false, 90, 0, 200, out, new Transform2D());
        assertArrayEquals(new float[] {0.85f, 0.8f}, out, 1e-6f);
    }
}
