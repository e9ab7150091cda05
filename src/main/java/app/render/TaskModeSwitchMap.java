/*
 * Builds a table that maps TaskMode ordinals to switch case numbers: ordinal 0 to 1, ordinal 2 to
 * 2 and ordinal 1 to 3, with other slots left at 0. Each write catches NoSuchFieldError on its
 * own, so a failure leaves only that slot at 0.
 */
package app.render;

public abstract class TaskModeSwitchMap {
    public static final int[] $SwitchMap$app$render$TaskMode;

    static {
        int[] modeOrdinals = new int[TaskMode.values().length];
        try {
            TaskMode mode = TaskMode.TASKS;
            modeOrdinals[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TaskMode mode = TaskMode.TASKS;
            modeOrdinals[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            TaskMode mode = TaskMode.TASKS;
            modeOrdinals[1] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$render$TaskMode = modeOrdinals;
        // The LightingMode table maps ordinal 1 to 1 and ordinal 2 to 2, so that enum needs at
        // least three constants.
        int[] lightingOrdinals = new int[LightingMode.values().length];
        try {
            lightingOrdinals[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            LightingMode lighting = LightingMode.DIRECT_LIGHT;
            lightingOrdinals[2] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
