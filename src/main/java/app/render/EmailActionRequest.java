/*
 * Holds seven untyped slots that each method reads as its own types. zza() turns them into a
 * Firebase Auth email-action JSON body, and f() patches a looked-up user and hands it on.
 * buildAutoResolution, buildEncoderFormat and get() assemble stream, audio-encoder and
 * video-encoder settings from the same slots. The slot names match only the JSON keys. Each method
 * casts the slots to what it expects, so whatever filled them decides which method can run without
 * a ClassCastException.
 */
package app.render;

import android.text.TextUtils;
import android.util.Range;
import android.util.Size;

import com.google.android.gms.internal.firebase_auth_api.U7_2;
import com.google.android.gms.internal.firebase_auth_api.z7_2;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.zzc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmailActionRequest implements com.google.android.gms.internal.firebase_auth_api.b0_2, com.google.android.gms.internal.firebase_auth_api.J_2, function.ValueSupplier {
    public Object requestType;
    public Object email;
    public Object newEmail;
    public Object idToken;
    public Object actionCodeSettings;
    public Object tenantId;
    public Object captchaResponse;

    /**
     * Fills the slots for f(). requestType receives the object that gets error messages, and email
     * and newEmail receive the match key and the replacement value. The flag, info, handler and
     * response go to the remaining slots, which f() reads back.
     */
    public EmailActionRequest(z7_2 client, com.google.android.gms.internal.firebase_auth_api.b0_2 callback, String email, String newEmail, Boolean flag, zzc info, com.google.android.gms.internal.firebase_auth_api.D_2 handler, com.google.android.gms.internal.firebase_auth_api.F0_2 response) {
        this.requestType = callback;
        this.email = email;
        this.newEmail = newEmail;
        this.idToken = flag;
        this.actionCodeSettings = info;
        this.tenantId = handler;
        this.captchaResponse = response;
    }

    /**
     * Passes the message unchanged to the object stored in requestType, which must be the one
     * given to the eight-argument constructor.
     */
    @Override // com.google.android.gms.internal.firebase_auth_api.b0_2
    public void zza(String message) {
        ((com.google.android.gms.internal.firebase_auth_api.b0_2) this.requestType).zza(message);
    }

    /**
     * Stores the name for the number so zza() can map it back. For example, 4 becomes
     * "VERIFY_EMAIL" and then code 4, while 3 becomes the unset name and code 0.
     */
    public EmailActionRequest(int type) {
        requestType = requestTypeName(type);
    }

    @Override
    public String zza() throws JSONException {
        JSONObject json = new JSONObject();
        String type = (String) this.requestType;
        // code starts at 1 so "PASSWORD_RESET" keeps it through its empty case. The other known
        // names get the same numbers requestTypeName accepts, and any other string gets 0.
        int code = 1;
        switch (type) {
            case "PASSWORD_RESET":
                break;
            case "VERIFY_EMAIL":
                code = 4;
                break;
            case "VERIFY_AND_CHANGE_EMAIL":
                code = 7;
                break;
            case "EMAIL_SIGNIN":
                code = 6;
                break;
            default:
                code = 0;
                break;
        }
        // The type goes out as a number, not as the stored name.
        json.put("requestType", code);
        String email = (String) this.email;
        // Each null string slot is simply left out of the body.
        if (email != null) {
            json.put("email", email);
        }
        String newEmail = (String) this.newEmail;
        if (newEmail != null) {
            json.put("newEmail", newEmail);
        }
        String idToken = (String) this.idToken;
        if (idToken != null) {
            json.put("idToken", idToken);
        }
        // When settings exist, androidInstallApp and canHandleCodeInApp are written
        // unconditionally, while each string setting is added only when non-null.
        ActionCodeSettings actionCodeSettings = (ActionCodeSettings) this.actionCodeSettings;
        if (actionCodeSettings != null) {
            json.put("androidInstallApp", actionCodeSettings.getAndroidInstallApp());
            json.put("canHandleCodeInApp", ((ActionCodeSettings) this.actionCodeSettings).canHandleCodeInApp());
            if (((ActionCodeSettings) this.actionCodeSettings).getUrl() != null) {
                json.put("continueUrl", ((ActionCodeSettings) this.actionCodeSettings).getUrl());
            }
            if (((ActionCodeSettings) this.actionCodeSettings).getIOSBundle() != null) {
                json.put("iosBundleId", ((ActionCodeSettings) this.actionCodeSettings).getIOSBundle());
            }
            if (((ActionCodeSettings) this.actionCodeSettings).zzd() != null) {
                json.put("iosAppStoreId", ((ActionCodeSettings) this.actionCodeSettings).zzd());
            }
            if (((ActionCodeSettings) this.actionCodeSettings).getAndroidPackageName() != null) {
                json.put("androidPackageName", ((ActionCodeSettings) this.actionCodeSettings).getAndroidPackageName());
            }
            if (((ActionCodeSettings) this.actionCodeSettings).getAndroidMinimumVersion() != null) {
                json.put("androidMinimumVersion", ((ActionCodeSettings) this.actionCodeSettings).getAndroidMinimumVersion());
            }
            if (((ActionCodeSettings) this.actionCodeSettings).zzc() != null) {
                json.put("dynamicLinkDomain", ((ActionCodeSettings) this.actionCodeSettings).zzc());
            }
            if (((ActionCodeSettings) this.actionCodeSettings).getLinkDomain() != null) {
                json.put("linkDomain", ((ActionCodeSettings) this.actionCodeSettings).getLinkDomain());
            }
        }
        String tenantId = (String) this.tenantId;
        if (tenantId != null) {
            json.put("tenantId", tenantId);
        }
        // Exactly one of the two keys is produced. With a response, U7_2.G is given the object,
        // key and value; without one, clientType is set instead.
        String captchaResponse = (String) this.captchaResponse;
        if (captchaResponse != null) {
            U7_2.G(json, "captchaResp", captchaResponse);
        } else {
            json.put("clientType", "CLIENT_TYPE_ANDROID");
        }
        return json.toString();
    }

    /**
     * Tests 1, 4, 6 and 7 in turn. Any other value, including 0 or a negative, gives
     * "REQUEST_TYPE_UNSET_ENUM_VALUE".
     */
    public static String requestTypeName(int i) {
        if (i != 1) {
            if (i != 4) {
                if (i != 6) {
                    if (i != 7) {
                        return "REQUEST_TYPE_UNSET_ENUM_VALUE";
                    }
                    return "VERIFY_AND_CHANGE_EMAIL";
                }
                return "EMAIL_SIGNIN";
            }
            return "VERIFY_EMAIL";
        }
        return "PASSWORD_RESET";
    }

    /**
     * Reads requestType and email as the two sizes, newEmail as the color range, idToken as the
     * session type, actionCodeSettings as the frame-rate range, tenantId as options and
     * captchaResponse as the ZSL flag. tenantId is the one slot not checked for null.
     */
    public stream.StreamConfig buildAutoResolution() {
        // The first check assigns, the second uses concat, and later checks pass the text to
        // ShaderText.y. missing stays empty when no checked slot is null; with only resolution
        // null it is " resolution".
        String missing = "";
        if (((Size) requestType) == null) {
            missing = " resolution";
        }
        if (((Size) email) == null) {
            missing = missing.concat(" originalConfiguredResolution");
        }
        if (((color.ColorRange) newEmail) == null) {
            missing = shader.ShaderText.y(missing, " dynamicRange");
        }
        if (((Integer) idToken) == null) {
            missing = shader.ShaderText.y(missing, " sessionType");
        }
        if (((Range) actionCodeSettings) == null) {
            missing = shader.ShaderText.y(missing, " expectedFrameRateRange");
        }
        if (((Boolean) captchaResponse) == null) {
            missing = shader.ShaderText.y(missing, " zslDisabled");
        }
        // A non-empty result aborts with IllegalStateException, whose message is "Missing required
        // properties:" followed by missing.
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:".concat(missing));
        }
        return new stream.StreamConfig((Size) requestType, (Size) email, (color.ColorRange) newEmail, (Integer) idToken, (Range) actionCodeSettings, (stream.StreamOptions) tenantId, (Boolean) captchaResponse);
    }

    /**
     * Reads requestType as mime type, email as profile, newEmail as input timebase, and the last
     * four slots as bitrate, capture rate, encode rate and channel count. The profile is the one
     * slot outside the missing-properties check.
     */
    public encoder.AudioEncoderSettings buildEncoderFormat() {
        String missing = "";
        if (((String) requestType) == null) {
            missing = " mimeType";
        }
        if (((stream.Timebase) newEmail) == null) {
            missing = shader.ShaderText.y(missing, " inputTimebase");
        }
        if (((Integer) idToken) == null) {
            missing = shader.ShaderText.y(missing, " bitrate");
        }
        if (((Integer) actionCodeSettings) == null) {
            missing = shader.ShaderText.y(missing, " captureSampleRate");
        }
        if (((Integer) tenantId) == null) {
            missing = shader.ShaderText.y(missing, " encodeSampleRate");
        }
        if (((Integer) captchaResponse) == null) {
            missing = shader.ShaderText.y(missing, " channelCount");
        }
        // Settings are built only when every checked slot is present; otherwise the
        // IllegalStateException at the end reports missing.
        if (missing.isEmpty()) {
            String mimeType = (String) requestType;
            int profile = ((Integer) email).intValue();
            encoder.AudioEncoderSettings settings = new encoder.AudioEncoderSettings(mimeType, profile, (stream.Timebase) newEmail, ((Integer) idToken).intValue(), ((Integer) actionCodeSettings).intValue(), ((Integer) tenantId).intValue(), ((Integer) captchaResponse).intValue());
            // AAC with mime "audio/mp4a-latm" and profile -1 throws IllegalArgumentException. Any
            // other mime, or AAC with a profile such as 2, returns the settings.
            if (!Objects.equals(mimeType, "audio/mp4a-latm") || profile != -1) {
                return settings;
            }
            throw new IllegalArgumentException("Encoder mime set to AAC, but no AAC profile was provided.");
        }
        throw new IllegalStateException("Missing required properties:".concat(missing));
    }

    /**
     * Takes the first user in the result list. On that user's entry list it sets e to newEmail's
     * value, either on the first entry whose d equals email, or on entry 0 when email is empty. It
     * then copies the flag and info onto the user and passes response and user to l on the object
     * in tenantId.
     */
    @Override // com.google.android.gms.internal.firebase_auth_api.J_2
    public void f(com.google.android.gms.internal.firebase_auth_api.L_2 result) {
        String value = (String) this.newEmail;
        String key = (String) this.email;
        List users = ((com.google.android.gms.internal.firebase_auth_api.y0_2) result).a.a;
        // A null or empty user list sends "No users." to the requestType object's zza and changes
        // nothing.
        if (users != null && !users.isEmpty()) {
            com.google.android.gms.internal.firebase_auth_api.A0_2 user = (com.google.android.gms.internal.firebase_auth_api.A0_2) users.get(0);
            com.google.android.gms.internal.firebase_auth_api.M0_2 details = user.f;
            List entries = details != null ? details.a : null;
            // With no entries the patch is skipped, but the j and k writes and the l call still
            // happen.
            if (entries != null && !entries.isEmpty()) {
                // With a key, only the first matching entry is updated; if none matches, no entry
                // changes.
                if (!TextUtils.isEmpty(key)) {
                    for (int i = 0; i < entries.size(); i++) {
                        if (((com.google.android.gms.internal.firebase_auth_api.J0_2) entries.get(i)).d.equals(key)) {
                            ((com.google.android.gms.internal.firebase_auth_api.J0_2) entries.get(i)).e = value;
                            break;
                        }
                    }
                } else {
                    ((com.google.android.gms.internal.firebase_auth_api.J0_2) entries.get(0)).e = value;
                }
            }
            user.j = (Boolean) this.idToken;
            user.k = (zzc) this.actionCodeSettings;
            ((com.google.android.gms.internal.firebase_auth_api.D_2) this.tenantId).l((com.google.android.gms.internal.firebase_auth_api.F0_2) this.captchaResponse, user);
            return;
        }
        ((com.google.android.gms.internal.firebase_auth_api.b0_2) this.requestType).zza("No users.");
    }

    /**
     * Reads requestType as mime type, email as input timebase, newEmail as the video request,
     * idToken as resolution, actionCodeSettings as encoder profile, tenantId as color range and
     * captchaResponse as frame-rate range.
     */
    @Override // function.ValueSupplier
    public Object get() {
        String mimeType = (String) this.requestType;
        Size resolution = (Size) this.idToken;
        stream.EncoderProfile profile = (stream.EncoderProfile) this.actionCodeSettings;
        LinkedHashMap profileMap = videoconfig.VideoConfigHelper.profileMap;
        spec.VideoRequest videoRequest = (spec.VideoRequest) this.newEmail;
        videoconfig.FrameRates frameRates = videoconfig.VideoConfigHelper.resolveFrameRates(videoRequest, (Range) this.captchaResponse);
        int bitrate = videoRequest.bitrate;
        // A zero bitrate means none was requested, so one is scaled from the profile
        if (bitrate == 0) {
            // The scaling gets the profile's bitrate plus target and profile values for bit depth,
            // encode frame rate, width and height.
            bitrate = videoconfig.VideoConfigHelper.scaleBitrate(profile.bitrate(), ((color.ColorRange) this.tenantId).bitDepth, profile.bitDepth(), frameRates.encode, profile.frameRate(), resolution.getWidth(), profile.width(), resolution.getHeight(), profile.height());
        }
        int profileId = profile.profileId();
        encoder.DataSpaceInfo dataSpace = videoconfig.VideoConfigHelper.dataSpaceFor(profileId, mimeType);
        encoder.VideoSettingsBuilder builder = encoder.VideoSettings.builder();
        builder.mimeType = mimeType;
        stream.Timebase inputTimebase = (stream.Timebase) this.email;
        // The timebase and resolution are checked by hand so a null one fails with a named
        // NullPointerException before build() runs.
        if (inputTimebase == null) {
            throw new NullPointerException("Null inputTimebase");
        }
        builder.inputTimebase = inputTimebase;
        if (resolution == null) {
            throw new NullPointerException("Null resolution");
        }
        builder.resolution = resolution;
        builder.bitrate = bitrate;
        // Both rates come from resolveFrameRates, which is given the request and the range in
        // captchaResponse.
        builder.captureFrameRate = frameRates.capture;
        builder.encodeFrameRate = frameRates.encode;
        builder.profile = profileId;
        builder.dataSpace = dataSpace;
        return builder.build();
    }

    /**
     * Leaves every slot null, so each builder needs its fields assigned directly before use.
     */
    public EmailActionRequest() {
    }
}
