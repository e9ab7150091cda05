/*
 * Drives MainActivity's "gc/main" channel through Example.call with one test per job: the device
 * scan, an integrity token request, joining recorded segments, sealing bytes with a key, and
 * permission checks. Every request goes through the call helper, which packs alternating key/value
 * arguments into a map and takes the first element of Example's reply as the reply array. A
 * successful reply holds its result at index 0. A failing one holds an error code at 0 and a
 * "Type: message" string at 1, and the tests check both. Segment files go into a fresh temp
 * directory and are registered with Robolectric's media extractor before the call that reads them.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The jobs of MainActivity's own channel "gc/main", played from Dart's side. */
@RunWith(RobolectricTestRunner.class)
public class MainChannelTest {
    /**
     * Collects whatever Example prints; no test asserts on it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Example example = new Example(new PrintStream(printed, true));

    /**
     * Arguments alternate key and value, so call("m", "a", 1, "b", 2) sends the ordered map {a=1,
     * b=2}; an odd count throws on the missing last value, and a non-String key throws
     * ClassCastException.
     */
    private Object[] call(String method, Object... keyValues) {
        Map<String, Object> args = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        // Example.call answers an array whose first element is the channel's own reply array.
        return (Object[]) example.call("gc/main", method, args)[0];
    }

    @Test
    public void deviceScanAnswersTheGuardsMap() {
        // The expected certificate list goes in as one string; the scan's map comes back at index
        // 0.
        Map<?, ?> scan = (Map<?, ?>) call("deviceScan", "expectedCerts", List.of("AB:CD"))[0];
        assertTrue(scan.keySet().containsAll(List.of("rooted", "emulator", "hooked", "debuggerAttached", "signatureOk", "cloned", "installer")));
        // No signing certificate can be read here, so the signature is left unchecked.
        assertNull(scan.get("signatureOk"));
        // cloned must agree with cloneReasons: an empty reasons list requires cloned == false, a
        // non-empty one requires true.
        assertEquals(!((List<?>) scan.get("cloneReasons")).isEmpty(), scan.get("cloned"));
    }

    @Test
    public void integrityTokenAnswersTheErrorWhenPlayCannotBeReached() {
        // As on a device without the Play Store: its integrity services cannot be bound.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE");
        // The project number goes in as a long, and the request hash as a plain string.
        Object[] reply = call("integrityToken", "cloudProjectNumber", 123456789L, "requestHash", "h");
        // An error reply has three entries: the code, a message, and a third element this test
        // doesn't check.
        assertEquals(3, reply.length);
        assertEquals("E_INTEGRITY", reply[0]);
        // Only the prefix is fixed: the exception's simple name, then its error code.
        assertTrue(((String) reply[1]).startsWith("StandardIntegrityException: -2"));
    }

    @Test
    public void concatSegmentsJoinsVideoAndAudio() throws Exception {
        File dir = Files.createTempDirectory("seg").toFile();
        // Two video segments share one format; the audio segment's first sample bytes differ from
        // theirs because segment fills them by name.
        String v0 = segment(dir, "v0.mp4", MediaFormat.createVideoFormat("video/avc", 16, 16));
        String v1 = segment(dir, "v1.mp4", MediaFormat.createVideoFormat("video/avc", 16, 16));
        String a0 = segment(dir, "a0.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        String out = new File(dir, "out.mp4").getPath();
        // audios has null at index 1, beside v1; the join must still succeed and write a non-empty
        // file.
        Object[] reply = call("concatSegments", "videos", List.of(v0, v1), "audios", Arrays.asList(a0, null), "out", out);
        // On success the reply holds only the output path.
        assertArrayEquals(new Object[]{out}, reply);
        assertTrue(new File(out).length() > 0);
    }

    @Test
    public void concatSegmentsErrors() throws Exception {
        File dir = Files.createTempDirectory("seg").toFile();
        String out = new File(dir, "out.mp4").getPath();
        // Empty lists fail before any file is opened, with the "no segments" message.
        Object[] none = call("concatSegments", "videos", Collections.emptyList(), "audios", Collections.emptyList(), "out", out);
        assertEquals(Arrays.asList("E_CONCAT", "IllegalArgumentException: no segments"), Arrays.asList(none[0], none[1]));
        String audioOnly = segment(dir, "a.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        // An audio-only file in the videos list fails, and the message names that file.
        Object[] noVideo = call("concatSegments", "videos", List.of(audioOnly), "audios", Collections.emptyList(), "out", out);
        assertEquals(Arrays.asList("E_CONCAT", "IllegalStateException: no video track in " + audioOnly), Arrays.asList(noVideo[0], noVideo[1]));
    }

    /** A small file whose one track Robolectric's extractor serves for its path. */
    private static String segment(File dir, String name, MediaFormat format) throws Exception {
        File file = new File(dir, name);
        byte[] samples = new byte[64];
        // Fills every byte with the name's first letter, e.g. 'v' for "v0.mp4" and 'a' for
        // "a0.m4a".
        Arrays.fill(samples, (byte) name.charAt(0));
        Files.write(file.toPath(), samples);
        // Keyed by the file's path, so the extractor serves this format and these samples when the
        // code under test opens that path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, samples);
        return file.getPath();
    }

    @Test
    public void assetCryptoSealsAndOpensTheBytesHandedIn() {
        byte[] data = "look bytes".getBytes();
        // encrypt returns the sealed bytes at index 0; decrypting them with the same key "k1" must
        // give back the input exactly.
        byte[] sealed = (byte[]) call("assetCrypto", "op", "encrypt", "data", data, "key", "k1")[0];
        assertArrayEquals(data, (byte[]) call("assetCrypto", "op", "decrypt", "data", sealed, "key", "k1")[0]);
        // Opening with a different key must answer the E_CRYPTO error rather than other bytes.
        Object[] wrongKey = call("assetCrypto", "op", "decrypt", "data", sealed, "key", "k2");
        assertEquals("E_CRYPTO", wrongKey[0]);
    }

    @Test
    public void checkPermissionsAnswersEachGrant() {
        // Only CAMERA is granted; the reply maps each requested permission to its own grant state.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Object[] reply = call("checkPermissions", "permissions", List.of("android.permission.CAMERA", "android.permission.RECORD_AUDIO"));
        assertEquals(Map.of("android.permission.CAMERA", true, "android.permission.RECORD_AUDIO", false), reply[0]);
    }
}
