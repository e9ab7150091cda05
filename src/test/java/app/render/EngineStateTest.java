/*
 * Tests engine state under Robolectric. The first test reads a vec2 from a GLSL define and finds
 * which mesh triangle holds a point. The second feeds FaceTracker detection results and landmarks,
 * then reads the hit ratio and the face box.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import com.google.android.gms.internal.auth.c0_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineStateTest {
    @Test
    public void blushPointIsReadFromItsDefineAndFoundInTheFaceMesh() {
        assertArrayEquals(new float[] {0.25f, 0.75f}, GlUtil.readGlslDefineVec2("#define BLUSH_UV_L vec2(0.25, 0.75)\n", "BLUSH_UV_L"), 0f);
        // A name with no matching define is an error, not a default value.
        assertThrows(IllegalStateException.class, () -> GlUtil.readGlslDefineVec2("#define BLUSH_UV_L vec2(0.25, 0.75)", "BLUSH_UV_R"));
        // the unit square as two triangles: (0,1,2) below the diagonal, (1,3,2) above it
        c0_2 mesh = new c0_2(0, new float[] {0, 0, 1, 0, 0, 1, 1, 1}, new short[] {0, 1, 2, 1, 3, 2});
        assertEquals(0, GlUtil.locateTriangle(mesh, 0.2f, 0.2f));
        assertEquals(1, GlUtil.locateTriangle(mesh, 0.8f, 0.8f));
        // A point outside every triangle gives -1.
        assertEquals(-1, GlUtil.locateTriangle(mesh, 1.5f, 0.5f));
    }

    @Test
    public void trackerGivesFaceShareOfWindowAndFaceBoundsWhileAFaceIsSeen() {
        FaceTracker tracker = new FaceTracker();
        for (boolean found : new boolean[] {true, true, false, true}) tracker.recordStats(found);
        long now = SystemClock.elapsedRealtime();
        // Three hits among four recorded results give 0.75. Read 10 000 ms later, none of them
        // lies in the window, so the ratio is 0.0.
        assertEquals(0.75, tracker.ratioInWindow(5, now), 1e-9);
        assertEquals(0.0, tracker.ratioInWindow(5, now + 10_000), 0);
        assertEquals(3, tracker.getFaceDetectedCount());

        tracker.setSpaceWidth(2f);
        tracker.setSpaceHeight(4f);
        float[] points = tracker.getScaledLandmarks();
        points[0] = 0.5f; points[1] = 1f;
        // With a 2 x 4 space, the landmarks (0.5, 1) and (1.5, 3) become the box from (0.5/2, 1/4)
        // to (1.5/2, 3/4), that is 0.25 to 0.75 on both axes.
        points[3] = 1.5f; points[4] = 3f;
        tracker.processLandmarks(7L, 2, true);
        float[] region = new float[4];
        // faceBounds stays false after processing alone and turns true once updateFade runs with a
        // face seen.
        assertFalse(tracker.faceBounds(region));
        tracker.updateFade(now, true);
        assertTrue(tracker.faceBounds(region));
        assertArrayEquals(new float[] {0.25f, 0.25f, 0.75f, 0.75f}, region, 1e-6f);
    }
}
