/*
 * Checks that the license singleton refuses every token when the native guard is absent. A blank
 * token gives MISSING and any other token gives MALFORMED. The last result is kept as the status,
 * and the singleton reports itself unlicensed. A fresh check time is stored in the shared
 * preferences first, so no online re-check is due.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectLicenseTest {
    @Test
    public void everyTokenIsRefusedWithoutTheNativeGuard() {
        Context app = RuntimeEnvironment.getApplication();
        // A check made just now: no online re-check is due, so nothing leaves this machine.
        app.getSharedPreferences("zalrelin_license", Context.MODE_PRIVATE).edit()
                .putLong("at", System.currentTimeMillis()).commit();
        // A token of a single space counts as missing rather than malformed.
        assertEquals(LicenseStatus.MISSING, EffectLicense.INSTANCE.initLicense(app, " "));
        assertEquals(LicenseStatus.MALFORMED, EffectLicense.INSTANCE.initLicense(app, "any-token"));
        assertEquals(LicenseStatus.MALFORMED, EffectLicense.INSTANCE.getStatus());
        assertFalse(EffectLicense.INSTANCE.isLicensed());
    }
}
