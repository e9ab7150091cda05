// Stand-in for the deep equality and hash helpers of the video player's generated message classes
// (shrunk into this name in the app's build; no registry serves them).
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import java.util.Arrays;
import java.util.Objects;

public final class P6_2 {
    public static boolean a(Object first, Object second) {
        return Objects.deepEquals(first, second);
    }

    /** The value's deep hash (arrays by content), the one that agrees with a(). */
    public static int b(Object value) {
        return Arrays.deepHashCode(new Object[] {value}) - 31;
    }
}
