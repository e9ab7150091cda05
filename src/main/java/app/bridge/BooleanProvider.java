/*
 * Lazily supplies a boolean, boxed as the Function0 result. Mode 0 asks FeatureCheck whether owner
 * is supported. Any other mode reads the enabled flag from owner's settings through the Settings
 * companion.
 */
package app.bridge;

import camera.Settings;
import camera.SettingsCompanion;
import kotlin.jvm.functions.Function0;
import support.FeatureCheck;

public final class BooleanProvider implements Function0 {

    public final int mode;
    public final FeatureSource owner;

    public BooleanProvider(FeatureSource owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        boolean result;
        switch (mode) {
            case 0:
                result = FeatureCheck.isSupported(owner);
                break;
            default:
                SettingsCompanion serializer = Settings.Companion;
                Settings source = owner.settings;
                serializer.getClass();
                result = SettingsCompanion.isEnabled(source);
        }
        return result;
    }
}
