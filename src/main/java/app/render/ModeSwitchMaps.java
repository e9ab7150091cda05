/*
 * Builds ordinal-to-case tables in a static initializer. Each table is sized to its enum's value
 * count and maps chosen ordinals to case numbers from 1 up; other ordinals stay 0. Every write
 * sits in its own try that swallows NoSuchFieldError, so one failed entry leaves the others in
 * place.
 */
package app.render;

public abstract class ModeSwitchMaps {
    public static final int[] $SwitchMap$engine$CaptureMode;
    public static final int[] $SwitchMap$engine$FocusMode;

    static {
        // Capture ordinals 1, 2 and 0 map to cases 1, 2 and 3, and any other ordinal reads 0.
        // CaptureMode needs at least three values, since an index past the end throws
        // ArrayIndexOutOfBoundsException, which these catches do not handle.
        int[] captureModes = new int[CaptureMode.values().length];
        try {
            // Reading the constant inside the try is what can raise NoSuchFieldError; the local
            // itself is never used.
            CaptureMode mode = CaptureMode.AUTO;
            captureModes[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            CaptureMode mode = CaptureMode.AUTO;
            captureModes[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            CaptureMode mode = CaptureMode.AUTO;
            captureModes[0] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$engine$CaptureMode = captureModes;
        // The focus-mode table is built and stored in its field; the match-mode table is not kept
        int[] focusModes = new int[FocusMode.values().length];
        try {
            FocusMode mode = FocusMode.AUTO;
            focusModes[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            FocusMode mode = FocusMode.AUTO;
            focusModes[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            FocusMode mode = FocusMode.AUTO;
            focusModes[0] = 3;
        } catch (NoSuchFieldError e) {
        }
        // MatchMode ordinals 0 to 3 map to cases 1 to 4 in order, so MatchMode needs at least four
        // values.
        int[] matchModes = new int[MatchMode.values().length];
        try {
            MatchMode mode = MatchMode.EXACT;
            matchModes[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            MatchMode mode = MatchMode.EXACT;
            matchModes[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            MatchMode mode = MatchMode.EXACT;
            matchModes[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            MatchMode mode = MatchMode.EXACT;
            matchModes[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        // This field holds the FocusMode table, so it is indexed by FocusMode ordinals: 1, 2 and
        // 0 map to cases 1, 2 and 3.
        $SwitchMap$engine$FocusMode = focusModes;
    }
}
