/*
 * Drives the effects method channel through an Example host while no camera session is running.
 * The tests cover the plain replies, the camera-permission round trip, licence refusal, the look
 * cache and face-pack downloads. Each job is sent as a method name plus alternating key/value
 * arguments through the call and value helpers on EffectsChannel. The pack test waits on
 * asynchronous status callbacks by polling the text the Example writes into the printed buffer.
 */
package app.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import app.render.LocalHttps;
import example.Example;
import io.flutter.plugin.common.MethodCall;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The jobs of "zalrelin_effects" that need no camera session, played from Dart's side. */
@RunWith(RobolectricTestRunner.class)
public class FaceEffectsPluginTest {
    /**
     * Collects everything the Example prints, with autoflush on, so the pack test can search it
     * for E_MANIFEST and packStatus text while it waits.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Example example = new Example(new PrintStream(printed, true));
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives the raw reply array; the tests read element [0] to get the error code of a refused
     * job.
     */
    private Object[] call(String method, Object... keyValues) {
        return EffectsChannel.call(example, method, keyValues);
    }

    /**
     * Gives only the successful reply, which each test casts to the Map, List, Boolean or Number
     * it expects.
     */
    private Object value(String method, Object... keyValues) {
        return EffectsChannel.value(example, method, keyValues);
    }

    @Test
    public void sdkInfoAndParamRangesAndTheRepliesWithoutASession() {
        assertEquals("1.3.0", ((Map<?, ?>) value("sdkInfo")).get("version"));
        Map<?, ?> ranges = (Map<?, ?>) value("paramRanges");
        // Each range is a two-element list of Doubles read as [min, max], so the check only needs
        // min <= max.
        List<?> smoothness = (List<?>) ((Map<?, ?>) ranges.get("tone")).get("smoothness");
        assertTrue((Double) smoothness.get(0) <= (Double) smoothness.get(1));
        assertTrue(((Map<?, ?>) ranges.get("reshape")).containsKey("faceSlim"));
        // Without a session or any bytes, builtinLooks answers an empty list and lookInfo an empty
        // map, not an error.
        assertEquals(List.of(), value("builtinLooks"));
        assertEquals(Map.of(), value("lookInfo"));
        assertTrue(value("preload") instanceof Boolean);
        // stop answers true even though nothing was started, so it can be called unconditionally.
        assertEquals(true, value("stop"));
        // Adjustments need a session and are refused with E_NOT_STARTED.
        assertEquals("E_NOT_STARTED", call("setAdjustments", "tone", Map.of("smoothness", 0.5))[0]);
    }

    @Test
    public void cameraPermissionIsAskedOfTheSystemAndAnsweredByItsResult() {
        // The application starts without the camera permission granted.
        assertEquals(false, value("hasCameraPermission"));
        // start never asks for the permission itself.
        assertEquals("E_CAMERA_PERMISSION", call("start")[0]);
        // Both outcomes are played in turn: a denial must be answered false and a grant true.
        int[] answers = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        for (int answer : answers) {
            Object[][] box = new Object[1][];
            // Sent straight through the Dart executor so the reply comes back later through this
            // callback into box.
            example.activity.getFlutterEngine().getDartExecutor().sendFromDart("zalrelin_effects",
                    new MethodCall("requestCameraPermission", null), r -> box[0] = (Object[]) r);
            example.idleFor(50);
            // After 50 ms of idling there is still no reply, because the job waits on the
            // permission result.
            assertNull(box[0]);
            // The result is delivered by hand with request code 28504 and a single CAMERA grant
            // result.
            example.activity.onRequestPermissionsResult(28504, new String[]{Manifest.permission.CAMERA}, new int[]{answer});
            // The system's dispatch of the result also ends the activity's pending request.
            org.robolectric.util.ReflectionHelpers.setField(example.activity, "mHasCurrentPermissionsRequest", false);
            example.idleUntil(() -> box[0] != null);
            // The reply is a one-element array holding true only when the answer was
            // PERMISSION_GRANTED.
            assertArrayEquals(new Object[]{answer == PackageManager.PERMISSION_GRANTED}, box[0]);
        }
        // With the plugins detached from the activity, both jobs that need one answer
        // E_NO_ACTIVITY.
        example.activity.getFlutterEngine().getPlugins().detachFromActivity();
        assertEquals("E_NO_ACTIVITY", call("requestCameraPermission")[0]);
        assertEquals("E_NO_ACTIVITY", call("start")[0]);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted to the application, requestCameraPermission answers true
        // directly, even with no activity attached.
        assertEquals(true, value("hasCameraPermission"));
        assertEquals(true, value("requestCameraPermission"));
    }

    @Test
    public void everyLicenceTokenIsRefused() {
        // A check made just now: no online re-check is due, so nothing leaves this machine.
        app.getSharedPreferences("zalrelin_license", Context.MODE_PRIVATE).edit().putLong("at", System.currentTimeMillis()).commit();
        // The token is refused as MALFORMED, and licenseStatus afterwards reports that same state.
        assertEquals("MALFORMED", value("setLicense", "token", "any-token"));
        assertEquals("MALFORMED", value("licenseStatus"));
    }

    @Test
    public void prefetchLooksCachesHttpsLooksAndReportsEachFailure() throws Exception {
        byte[] look;
        // Reads the first file listed under presets in the assets, whatever its name is.
        try (InputStream in = app.getAssets().open("presets/" + app.getAssets().list("presets")[0])) {
            look = in.readAllBytes();
        }
        // lookInfo parses the given bytes: fileSize is their length as a long, and formatVersion
        // is 1.
        Map<?, ?> info = (Map<?, ?>) value("lookInfo", "bytes", look);
        assertEquals((long) look.length, info.get("fileSize"));
        assertEquals(1, info.get("formatVersion"));
        // Empties the cache first so that lookCacheSize at the end counts only what this test
        // stored.
        assertEquals(true, value("clearLookCache"));
        // The local HTTPS server serves the look only at /a.gfx and answers every other path with
        // 404 and no body (length -1).
        try (LocalHttps https = new LocalHttps(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a.gfx");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? look.length : -1);
            if (found) exchange.getResponseBody().write(look);
            exchange.close();
        })) {
            // plain uses http rather than https, and the expected reply refuses it with
            // E_INSECURE_URL.
            String a = https.url("/a.gfx"), b = https.url("/b.gfx"), plain = "http://127.0.0.1:1/c.gfx";
            // The reply maps each url to null on success or to an error code; the 404 is reported
            // as E_HTTP_404.
            Map<String, Object> expected = new LinkedHashMap<>();
            expected.put(a, null);
            expected.put(b, "E_HTTP_404");
            expected.put(plain, "E_INSECURE_URL");
            assertEquals(expected, value("prefetchLooks", "urls", List.of(a, b, plain)));
            // With the server closed, a second prefetch of a still succeeds, so it must be served
            // from the cache.
            https.close();
            Map<String, Object> cached = new LinkedHashMap<>();
            cached.put(a, null);
            assertEquals(cached, value("prefetchLooks", "urls", List.of(a)));
        }
        // The cache holds only the one look, so its size equals the file length.
        assertEquals((long) look.length, ((Number) value("lookCacheSize")).longValue());
        assertEquals(true, value("clearLookCache"));
        assertEquals(0L, ((Number) value("lookCacheSize")).longValue());
    }

    @Test
    public void packJobsDownloadFromAManifestAndCallBackPackStatus() throws Exception {
        byte[] model = "model-bytes".getBytes();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(model)) sha.append(String.format("%02x", b));
        // The manifest lists one file whose sha256 is the hex digest of model and whose size, 11,
        // is the byte length of "model-bytes".
        String manifest = "{\"files\": [{\"name\": \"face.tflite\", \"url\": \"face.tflite\", \"sha256\": \"" + sha + "\", \"size\": 11}]}";
        try (LocalHttps https = new LocalHttps(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routes by path suffix: the manifest, the model, and for any other path such as
            // /bad.json a body that is not JSON.
            byte[] body = path.endsWith("manifest.json") ? manifest.getBytes() : path.endsWith(".tflite") ? model : "not json".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        })) {
            // packConfigure and packDownload both answer true at once; the bad manifest shows up
            // later as an E_MANIFEST callback.
            assertEquals(true, value("packConfigure", "manifestUrl", https.url("/bad.json")));
            assertEquals(true, value("packDownload"));
            example.idleUntil(() -> printed.toString().contains("E_MANIFEST"));
            // After that failure, packAvailability reports the state failed.
            assertEquals("failed", ((Map<?, ?>) value("packAvailability")).get("state"));
            // The manifest's relative url, face.tflite, is fetched from the same server, which
            // matches it by its .tflite suffix.
            assertEquals(true, value("packConfigure", "manifestUrl", https.url("/pack/manifest.json")));
            assertEquals(true, value("packDownload"));
            // Waits for the ready callback; a downloading callback must have been printed before
            // it.
            example.idleUntil(() -> printed.toString().contains("packStatus {state: \"ready\"}"));
            assertTrue(printed.toString().contains("state: \"downloading\""));
            assertEquals(Map.of("state", "ready"), value("packAvailability"));
        }
        // packCancel answers true with no download running, and packRemove deletes the pack so
        // availability returns to notInstalled.
        assertEquals(true, value("packCancel"));
        assertEquals(true, value("packRemove"));
        assertEquals(Map.of("state", "notInstalled"), value("packAvailability"));
    }
}
