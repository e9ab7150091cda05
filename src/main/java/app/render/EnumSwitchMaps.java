/*
 * Builds lookup tables that turn an enum constant's ordinal into a small case number for switch
 * statements over ModeOption and ModeSetting. Each table is sized to values().length, and every
 * slot left unassigned stays 0. Each assignment sits in its own try that catches NoSuchFieldError,
 * so one failing constant reference leaves only its own slot at 0.
 */
package app.render;

public abstract class EnumSwitchMaps {
    public static final int[] $SwitchMap$app$render$ModeOption;
    public static final int[] $SwitchMap$app$render$ModeSetting;

    static {
        // The indices are fixed, so each enum must have at least three constants;
        // ArrayIndexOutOfBoundsException is not caught.
        int[] optionOrdinals = new int[ModeOption.values().length];
        try {
            ModeOption option = ModeOption.AUTO;
            // The ModeOption mapping is ordinal 1 to case 1, ordinal 2 to case 2 and ordinal 0 to
            // case 3.
            optionOrdinals[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ModeOption option = ModeOption.AUTO;
            optionOrdinals[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ModeOption option = ModeOption.AUTO;
            optionOrdinals[0] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$render$ModeOption = optionOrdinals;
        int[] settingOrdinals = new int[ModeSetting.values().length];
        try {
            // ModeSetting uses the same mapping: ordinal 1 to 1, ordinal 2 to 2 and ordinal 0 to
            // 3.
            ModeSetting setting = ModeSetting.AUTO;
            settingOrdinals[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ModeSetting setting = ModeSetting.AUTO;
            settingOrdinals[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ModeSetting setting = ModeSetting.AUTO;
            settingOrdinals[0] = 3;
        } catch (NoSuchFieldError e) {}
        int[] matchOrdinals = new int[MatchMode.values().length];
        try {
            MatchMode match = MatchMode.EXACT;
            matchOrdinals[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            MatchMode match = MatchMode.EXACT;
            matchOrdinals[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            MatchMode match = MatchMode.EXACT;
            matchOrdinals[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            MatchMode match = MatchMode.EXACT;
            matchOrdinals[3] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$render$ModeSetting = settingOrdinals;
    }
}
