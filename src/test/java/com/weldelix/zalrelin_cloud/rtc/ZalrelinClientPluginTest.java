/*
 * Exercises each job of the "zalrelin_cloud" method channel end to end through MainActivity and
 * the Example harness. The jobs are noise-suppression setup, device facts and benchmark, model
 * pack download, capture switching, echo tuning, route policy, and the mic and other-app monitors.
 * call() packs alternating keys and values into an argument map and requires a one-element success
 * envelope, so an error reply fails at that call. The monitor tests listen on the "/events"
 * channel first, then pump the main looper until the expected event text appears in the printed
 * output.
 */
package com.weldelix.zalrelin_cloud.rtc;

import app.render.LocalHttps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import example.Example;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

/** Each job of the RTC audio plug-in, through its channel as MainActivity registers it. */
@RunWith(RobolectricTestRunner.class)
public class ZalrelinClientPluginTest {
    private static final String CH = "zalrelin_cloud";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Example example = new Example(new PrintStream(printed, true));

    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new java.util.HashMap<>();
        // Even positions must be String keys and a value must follow each key; an odd count throws
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Object[] envelope = (Object[]) example.call(CH, method, args)[0];
        // Error envelopes have three elements, so this length check tells them apart from success.
        assertEquals(method + " answers success", 1, envelope.length);
        return envelope[0];
    }

    private Map<?, ?> map(String method, Object... keyValues) {
        // Only for methods whose success result is a map; anything else throws ClassCastException.
        return (Map<?, ?>) call(method, keyValues);
    }

    @Test
    public void nsConfigureTakesTheLibraryMissingPathWithoutEngine() {
        // Without the native library the call still succeeds but reports ok and installed as false
        // with a "library_missing" reason, and nsStats then returns null.
        Map<?, ?> r = map("nsConfigure", "mode", "auto", "engine", "dfn3");
        assertEquals(false, r.get("ok"));
        assertEquals(false, r.get("installed"));
        assertTrue((String) r.get("reason"), ((String) r.get("reason")).startsWith("library_missing"));
        assertNull(call("nsStats"));
    }

    @Test
    public void deviceFactsAndBenchmarkReportStudioUnavailable() {
        Map<?, ?> facts = map("nsDeviceFacts");
        // Under Robolectric the reported model is "robolectric" and the studio engine is
        // unavailable.
        assertEquals("robolectric", facts.get("model"));
        assertEquals(false, facts.get("studioAvailable"));
        assertEquals("ort-1.31.0", facts.get("studioRuntime"));
        Map<?, ?> bench = map("nsBenchmark", "budgetUs", 3000);
        assertEquals(false, bench.get("ok"));
        // The benchmark fails with exactly the reason device facts reported.
        assertEquals(facts.get("studioReason"), bench.get("reason"));
    }

    @Test
    public void packDownloadChecksSchemeSizeAndDigest() throws Exception {
        long bytes = 11099368L; // the LL model's size
        try (LocalHttps server = new LocalHttps(exchange -> {
            // A path starting with /big/ gets one byte more than expected, one starting with
            // /none/ gets status 404, and any other path gets exactly the expected length with
            // 200.
            long size = exchange.getRequestURI().getPath().startsWith("/big/") ? bytes + 1 : bytes;
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/none/") ? 404 : 200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[65536];
                // Sends zeros in 64 KiB chunks, trimming the last with Math.min; an IOException
                // from a client that stops early is swallowed so the handler ends quietly.
                for (long left = size; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(left, chunk.length));
            } catch (java.io.IOException ignored) {
                // the client stopped reading past the limit
            }
        })) {
            String base = server.url("");
            // Right length but all-zero content fails the digest, one extra byte is too_large, and
            // a 404 is reported with its status.
            assertEquals("sha_mismatch", call("nsPack", "source", "cdn", "download", "always", "url", base + "/same/"));
            assertEquals("too_large", call("nsPack", "source", "cdn", "download", "always", "url", base + "/big"));
            assertEquals("http_404", call("nsPack", "source", "cdn", "download", "always", "url", base + "/none"));
            // Plain http on the same server is refused as insecure_url.
            assertEquals("insecure_url", call("nsPack", "source", "cdn", "download", "always",
                    "url", "http://127.0.0.1:" + server.server.getAddress().getPort()));
            // With download "never" the URL is not fetched and download_never is answered.
            assertEquals("download_never", call("nsPack", "source", "cdn", "download", "never", "url", base));
        }
        File part = new File(RuntimeEnvironment.getApplication().getFilesDir(), "zalrelin_ns");
        // list() returns null if the directory is missing, which would fail here with
        // NullPointerException; so the directory must exist and be empty.
        assertEquals("no file is kept after a failed download", 0, part.list().length);
    }

    @Test
    public void captureSwitchingSwapsSourceAndMutesTheDeviceModule() {
        call("echoTuning", "captureSource", "mic");
        call("captureApply", "action", "voiceCommunication");
        // Registering "mic" again reports 7 as the source it replaced after voiceCommunication.
        assertEquals(7, map("echoTuning", "captureSource", "mic").get("captureSourceWas"));
        call("captureApply", "action", "mute");
        // After the "mute" action, a user unmute still answers muted.
        assertEquals("auto mute holds while the user is unmuted", true, call("captureSetUserMute", "muted", false));
        call("captureReset");
        // captureReset drops the auto mute, so the answer then follows the user's setting.
        assertEquals(false, call("captureSetUserMute", "muted", false));
        assertEquals(true, call("captureSetUserMute", "muted", true));
    }

    @Test
    public void echoTuningAnswersEachSetting() {
        // Each key gets its own answer in one call: the low-latency flag reports its old value
        // false and "applied". The unknown source "line" and the string "A/1" are refused
        // independently of each other.
        Map<?, ?> r = map("echoTuning", "lowLatencyPlayout", true, "captureSource", "line", "aec3FieldTrials", "A/1");
        assertEquals(false, r.get("lowLatencyPlayoutWas"));
        assertEquals("applied", r.get("lowLatencyPlayout"));
        assertEquals("refused: unknown source line", r.get("captureSource"));
        assertEquals("refused: malformed field-trial string", r.get("fieldTrials"));
        // The longer string with keepWarpTrial is accepted.
        assertEquals("applied", map("echoTuning", "aec3FieldTrials", "A/1/A/1/", "keepWarpTrial", true).get("fieldTrials"));
    }

    @Test
    public void routePolicyDecides() {
        // These results agree with RtcRulesTest: chatroom flags all true give mode 3, and output
        // type 7 alone gives a speaker media route.
        Map<?, ?> r = map("routePolicy", "route", "usb", "current", "bluetooth", "routingHandled", true,
                "available", Arrays.asList("earpiece", "speaker"), "fallback", "speaker", "chatroom", true,
                "micActive", true, "bluetoothHeadset", true, "outputTypes", Collections.singletonList(7));
        assertEquals(Arrays.asList("wiredHeadset", "bluetooth", "speaker", "earpiece"), r.get("order"));
        // usb against a current of bluetooth is reported as not applied, and the current is
        // corrected to "speaker".
        assertEquals(false, r.get("applied"));
        assertEquals("speaker", r.get("current"));
        assertEquals(3, r.get("mode"));
        assertEquals("speaker", r.get("mediaRoute"));
    }

    @Test
    public void micMonitorSendsSnapshotsAsEvents() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // MODE_IN_CALL set before starting is what the snapshot reports as mode 2 and phoneCall
        // true.
        am.setMode(AudioManager.MODE_IN_CALL);
        example.listen(CH + "/events", null);
        call("micMonitorStart");
        example.idleUntil(() -> printed.toString().contains("event: \"mic\""));
        String out = printed.toString();
        assertTrue(out, out.contains("mode: 2") && out.contains("phoneCall: true") && out.contains("focus: \"gain\""));
        call("micMonitorStop");
    }

    @Test
    public void otherAppMonitorSendsDebouncedPlaybackAndAutoMutes() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        List<AudioAttributes> media = Collections.singletonList(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
        // The shadow AudioManager reports one media playback that the app did not start.
        Shadows.shadowOf(am).setActivePlaybackConfigurationsFor(media);
        example.listen(CH + "/events", null);
        call("otherAppMonitorStart", "action", "mute");
        // 200 ms of real idle time passes without an event; the delay is only overtaken once the
        // shadow clock is advanced by 1100 ms.
        example.idleFor(200);
        assertFalse("nothing before the on delay", printed.toString().contains("event: \"otherApp\""));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        example.idleUntil(() -> printed.toString().contains("event: \"otherApp\""));
        String out = printed.toString();
        assertTrue(out, out.contains("playing: true") && out.contains("players: 1"));
        example.idleFor(100);
        // The "mute" action has muted capture by now, so a user unmute still answers muted.
        assertEquals(true, call("captureSetUserMute", "muted", false));
        call("otherAppMonitorStop");
    }
}
