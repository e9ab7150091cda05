/*
 * Static helpers for the typed PackageManager flag objects and the class-checked Intent and Bundle
 * getters. Each flag helper wraps a raw long. Each extra helper names the expected class, so a
 * missing key or a value of another type comes back as null.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class CompatExtras {

    public static PackageManager.ApplicationInfoFlags applicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(128L);
    }

    public static PackageManager.ComponentInfoFlags componentInfoFlags() {
        return PackageManager.ComponentInfoFlags.of(640L);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        // A value of 0 requests no extra package information.
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(65536L);
    }

    public static Serializable getCallKitExtra(Bundle bundle) {
        // Asks for a HashMap, so any other Serializable stored under this key yields null.
        return bundle.getSerializable("EXTRA_CALLKIT_EXTRA", HashMap.class);
    }

    public static Object getChosenComponent(Intent intent) {
        return intent.getParcelableExtra(
                "android.intent.extra.CHOSEN_COMPONENT", ComponentName.class);
    }

    public static Object getProfilePictureUri(Bundle bundle) {
        return bundle.getParcelable(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI",
                Uri.class);
    }

    public static ArrayList getSelectedItems(Bundle bundle) {
        // Elements only need to be Parcelable, and they are returned in a raw ArrayList.
        return bundle.getParcelableArrayList("selectedItems", Parcelable.class);
    }
}
