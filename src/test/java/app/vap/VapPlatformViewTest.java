/*
 * Drives the "flutter_vap" platform view through the Example harness, which starts MainActivity
 * and records in a byte buffer every message the app sends toward Dart. Each test creates the view
 * with id 3 and calls methods on CHANNEL, whose name ends in that same id. It then compares either
 * the recorded event lines or the VapView's own state. Playback tests write small VAP files into a
 * temporary folder and pump the main looper until "onDismiss" is printed, because playback events
 * arrive after the call has already replied.
 */
package app.vap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import example.Example;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import vap.scale.ScaleType;
import zalrelin.player.VapView;

/** The "flutter_vap" view and its controller channel, as Dart's side reaches them through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class VapPlatformViewTest {
    /**
     * Ends in 3, the id that view() passes when creating the view; events() also strips this exact
     * name from each recorded line.
     */
    private static final String CHANNEL = "flutter_vap_controller_3";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Collects everything the harness prints, including replies, view creations and app-to-Dart
     * messages; events() filters it down.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * JUnit makes a fresh test instance per test, so each test starts its own MainActivity with an
     * empty buffer.
     */
    private final Example example = new Example(new PrintStream(out, true));

    private VapView view(Map<String, Object> params) {
        // Null params are passed through as-is, which is how the tests reach the view's defaults.
        return (VapView) example.view("flutter_vap", 3, params).getView();
    }

    private String events() {
        // The multiline regex deletes every line not starting with "app -> dart", line break
        // included, and the channel prefix is then removed. For example, "app -> dart
        // flutter_vap_controller_3: onStart null" becomes "onStart null". Messages on other
        // channels keep their prefix.
        return out.toString().replaceAll("(?m)^(?!app -> dart).*\\R", "").replace("app -> dart " + CHANNEL + ": ", "");
    }

    private Object[] reply(String method, Object args) {
        // example.call returns the envelope wrapped in a one-element array, hence [0]. The
        // envelope has one element on success, or code, message and details on error.
        return (Object[]) example.call(CHANNEL, method, args)[0];
    }

    private String playUntilDismissed(String method, Map<String, Object> args) {
        // Asserts that the call replied success with a null result before waiting. A timeout in
        // idleUntil is not reported; it shows up as a missing line in the returned events.
        assertArrayEquals(new Object[]{null}, reply(method, args));
        example.idleUntil(() -> out.toString().contains("onDismiss"));
        return events();
    }

    /** A VAP file: a "vapc" box holding the config, then an empty media box. */
    private File vapFile(int version, int frames) throws Exception {
        // Version v and frame count f are the parameters under test; aFrame and rgbFrame split the
        // 8x4 video into two 4x4 rectangles side by side.
        String info = "{\"info\":{\"v\":" + version + ",\"f\":" + frames + ",\"w\":4,\"h\":4,\"videoW\":8,\"videoH\":4,"
                + "\"orien\":0,\"fps\":25,\"isVapx\":0,\"aFrame\":[0,0,4,4],\"rgbFrame\":[4,0,4,4]}}";
        byte[] json = info.getBytes(StandardCharsets.UTF_8);
        // Two boxes: an 8-byte header plus the JSON, then a bare 8-byte header, so 16 +
        // json.length in all. Each box starts with its big-endian size, which counts its own
        // header.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16 + json.length);
        b.putInt(8 + json.length).put("vapc".getBytes(StandardCharsets.US_ASCII)).put(json);
        b.putInt(8).put("mdat".getBytes(StandardCharsets.US_ASCII));
        File file = folder.newFile();
        // array() is exactly the file content because the allocation equals everything put.
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    public void creationParamsPickTheScaleTypeAndDefaultToFitCenter() {
        // The name must match the enum constant exactly, so the lower-camel "fitCenter" is refused
        // with IllegalArgumentException, while null params fall back to FIT_CENTER.
        assertEquals(ScaleType.CENTER_CROP, view(Collections.singletonMap("scaleType", "CENTER_CROP")).getScale());
        assertEquals(ScaleType.FIT_CENTER, view(null).getScale());
        assertThrows(IllegalArgumentException.class, () -> view(Collections.singletonMap("scaleType", "fitCenter")));
    }

    @Test
    public void playAssetPlaysTheAssetUnderFlutterAssetsAndSendsItsEvents() {
        VapView vap = view(null);
        String events = playUntilDismissed("playAsset", Collections.singletonMap("asset", "assets/gift.mp4"));
        assertEquals("onStart null\nonComplete null\nonDismiss null\n", events);
        // Width 4 comes from the played asset's config, showing the view kept its size info after
        // playback.
        assertEquals(4, vap.getSizeInfo().getVideoWidth());
    }

    @Test
    public void playAssetReportsAMissingAssetAndRejectsANullOne() {
        view(null);
        // A missing asset still replies success; the failure arrives only as an onFailed event,
        // with no onDismiss after it, unlike the invalid-config case.
        assertArrayEquals(new Object[]{null}, reply("playAsset", Collections.singletonMap("asset", "assets/none.mp4")));
        assertEquals("onFailed {status: \"failure\", errorType: 10007, errorMsg: \"0x7 file can't read\"}\n", events());
        // A null argument is refused synchronously with an error envelope instead of an event.
        assertArrayEquals(new Object[]{"INVALID_ARGUMENT", "Asset is null", null}, reply("playAsset", null));
    }

    @Test
    public void playPathPlaysAFileAndFailsOnAnInvalidConfig() throws Exception {
        view(null);
        assertEquals("onStart null\nonComplete null\nonDismiss null\n",
                playUntilDismissed("playPath", Collections.singletonMap("path", vapFile(2, 2).getPath())));
        // Clears the buffer so the next comparison sees only the second playback's events.
        out.reset();
        // Version 1 is refused while version 2 above plays, and this failure is followed by
        // onDismiss.
        assertEquals("onFailed {status: \"failure\", errorType: 10005, errorMsg: \"0x5 vapc config invalid\"}\nonDismiss null\n",
                playUntilDismissed("playPath", Collections.singletonMap("path", vapFile(1, 2).getPath())));
    }

    @Test
    public void stopEndsAPlayingAnimationWithoutCompletion() throws Exception {
        view(null);
        // 500 frames keep playback running long enough for stop to arrive after onStart.
        example.call(CHANNEL, "playPath", Collections.singletonMap("path", vapFile(2, 500).getPath()));
        example.idleUntil(() -> out.toString().contains("onStart"));
        assertEquals("onStart null\nonDismiss null\n", playUntilDismissed("stop", null));
    }

    @Test
    public void setMuteAndSetFetchResourceReachThePlayer() {
        VapView vap = view(null);
        example.call(CHANNEL, "setMute", Collections.singletonMap("mute", true));
        assertTrue(vap.getPlayer().isMute());
        // A null argument turns mute off rather than leaving the previous value.
        example.call(CHANNEL, "setMute", null);
        assertFalse(vap.getPlayer().isMute());
        example.call(CHANNEL, "setFetchResource", "[{\"tag\": \"name\", \"resource\": \"Ann\"}]");
        assertEquals(Collections.singletonList(new FetchEntry("name", "Ann")), vap.getFetchResource().getEntries());
        // One entry lacking "resource" empties the whole list, not just that entry.
        example.call(CHANNEL, "setFetchResource", "[{\"tag\": \"name\", \"resource\": \"Ann\"}, {\"tag\": \"x\"}]");
        assertEquals(Collections.emptyList(), vap.getFetchResource().getEntries());
        // A null envelope is what describe prints as "not implemented".
        assertNull(example.call(CHANNEL, "pause", null)[0]);
    }
}
