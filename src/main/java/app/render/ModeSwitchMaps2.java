/*
 * Builds the TaskSource ordinal-to-case table in a static initializer, guarding each write against
 * NoSuchFieldError. Ordinals 0, 2 and 1 map to cases 1, 2 and 3, and other ordinals stay 0.
 */
package app.render;

public abstract class ModeSwitchMaps2 {
    public static final int[] $SwitchMap$engine$TaskSource;

    static {
        // TaskSource needs at least three values, or the index writes throw
        // ArrayIndexOutOfBoundsException, which is not caught.
        int[] sources = new int[TaskSource.values().length];
        try {
            TaskSource source = TaskSource.TASKS;
            sources[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            TaskSource source = TaskSource.TASKS;
            sources[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            TaskSource source = TaskSource.TASKS;
            sources[1] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$engine$TaskSource = sources;
        // The light-source table is built but not kept
        int[] lights = new int[LightSource.values().length];
        try {
            // Unlike the other writes, this one reads no enum constant inside its try.
            lights[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            LightSource light = LightSource.DIRECT_LIGHT;
            lights[2] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
