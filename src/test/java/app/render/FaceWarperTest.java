/*
 * Checks FaceWarper on a synthetic 478-landmark grid. With no reshape, every control point keeps
 * its place and warpPoint is the identity. With only bigEyes, each eye-ring control point moves
 * away from its ring's centre by a fixed fraction, and all other points stay. An amount of zero
 * makes warpPointScaled return its input.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class FaceWarperTest {
    /**
     * Every reshape strength is zero, so each test switches on only the effect it checks.
     */
    private static ReshapeParams none() {
        return new ReshapeParams(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void bigEyesMovesOnlyTheEyeRingsOutwardAndNoneOrZeroStrengthMovesNothing() {
        // 478 landmarks (x, y, z) on a grid 18 x 22 px apart in a 1000 x 1000 image
        float[] lm = new float[478 * 3];
        for (int i = 0; i < 478; i++) {
            lm[i * 3] = 300 + (i % 22) * 18;
            lm[i * 3 + 1] = 250 + (i / 22) * 22;
        }
        FaceWarper warper = new FaceWarper();
        warper.computeWarp(lm, 1000, 1000, none(), 1f, 1000, 1000);
        float[] wp = warper.getWarpedPoints();
        // Each control point takes four floats, warped x and y then source x and y, so with no
        // effect each pair matches.
        for (int i = 0; i < warper.getPointCount() * 4; i += 4) {
            assertEquals(wp[i + 2], wp[i], 0);
            assertEquals(wp[i + 3], wp[i + 1], 0);
        }
        double[] out = new double[2];
        warper.warpPoint(512, 377, 1.0, out);
        assertArrayEquals(new double[] {512, 377}, out, 1e-6);

        ReshapeParams eyes = none();
        eyes.setBigEyes(1f);
        warper.computeWarp(lm, 1000, 1000, eyes, 1f, 1000, 1000);
        int[] control = warper.getControlPoints().getValue();
        for (int k = 0; k < control.length; k++) {
            int landmark = control[k];
            int[] ring = Arrays.stream(Diag.leftEyeRing).anyMatch(v -> v == landmark) ? Diag.leftEyeRing
                : Arrays.stream(Diag.rightEyeRing).anyMatch(v -> v == landmark) ? Diag.rightEyeRing : null;
            for (int axis = 0; axis < 2; axis++) {
                double expected = 0;
                if (ring != null) {
                    double centre = 0;
                    for (int idx : ring) centre += lm[idx * 3 + axis] / ring.length;
                    // At bigEyes 1, the expected shift is the landmark's offset from its ring's
                    // mean times 0.0661. A landmark in neither ring expects no shift.
                    expected = (lm[landmark * 3 + axis] - centre) * 0.0661f;
                }
                assertEquals(expected, wp[k * 4 + axis] - wp[k * 4 + 2 + axis], 1e-3);
            }
        }

        warper.computeWarp(lm, 1000, 1000, eyes, 0f, 1000, 1000);
        assertEquals(0f, warper.getAmount(), 0);
        warper.warpPointScaled(0.5, 0.4, out);
        assertArrayEquals(new double[] {0.5, 0.4}, out, 1e-9);
    }
}
