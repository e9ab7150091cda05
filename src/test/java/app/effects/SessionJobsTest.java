/*
 * Exercises the session-bound jobs of the effects channel: applying looks from each source,
 * clamping adjustments, overlays and LUTs, renderer setters and stats, and the debug broadcast.
 * Before each test, start must fail with E_GL, and EffectsChannel.startedSession then builds the
 * Session the other jobs act on. After each test, stop must answer true. Applied looks are read
 * back from the renderer's pending result. The channel answers each look with its cache key, which
 * the tests compute as the SHA-256 hex of the look's file.
 */
package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import app.render.FrameRenderer;
import app.render.LayerSpec;
import app.render.LocalHttps;
import app.render.Look;
import example.Example;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The session jobs of "zalrelin_effects" as MainActivity registers it. No GL context can be made here, so
 * start answers E_GL; the other jobs run on a session built by hand as EngineStarter builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * The Example's printed output is discarded, since no test here reads it.
     */
    private final Example example = new Example(new PrintStream(new ByteArrayOutputStream(), true));
    /**
     * Replaced before each test by the session that startedSession builds.
     */
    private Session session;

    @Before
    public void startedSession() throws Exception {
        EffectsChannel.setEglNoHandles();
        // The camera permission is granted first so that start gets past the permission check and
        // fails only at GL.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("E_GL", call("start")[0]);
        session = EffectsChannel.startedSession(example);
    }

    /** The plug-ins of earlier tests stay registered: none may keep a session. */
    @After
    public void stop() {
        assertEquals(true, value("stop"));
    }

    private Object[] call(String method, Object... keyValues) {
        return EffectsChannel.call(example, method, keyValues);
    }

    private Object value(String method, Object... keyValues) {
        return EffectsChannel.value(example, method, keyValues);
    }

    /**
     * Reads one named group, such as tone or lut, out of the map that method answers.
     */
    private Map<?, ?> group(String method, String group) {
        return (Map<?, ?>) ((Map<?, ?>) value(method)).get(group);
    }

    /**
     * The look waiting in the renderer's pending slot, which is the latest one a job applied.
     */
    private Look applied() {
        return session.getRenderer().getPendingResult().get();
    }

    /**
     * Reads the whole file presets/<name>.gfx from the app's assets.
     */
    private static byte[] preset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("presets/" + name + ".gfx")) {
            return in.readAllBytes();
        }
    }

    /**
     * Lower-case hex SHA-256, the form the channel uses as a look's cache key.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void looksFromEachSourceAreAppliedAndAnsweredWithTheirCacheKey() throws Exception {
        // The session built in setup counts as started, so a second start is refused.
        assertEquals("E_ALREADY_STARTED", call("start")[0]);
        // With no look applied yet, baseValues answers null.
        assertNull(value("baseValues"));
        String natural = sha256(preset("natural")), soft = sha256(preset("soft"));
        // A builtin also answers the hash of its preset file, so a builtin and the same bytes
        // applied directly have the same key.
        assertEquals(natural, value("setBuiltinLook", "name", "natural"));
        assertEquals(natural, applied().getCacheKey());
        assertEquals(soft, value("applyLook", "source", Map.of("type", "bytes", "bytes", preset("soft"))));
        assertEquals("Soft", applied().getName());
        byte[] vividBytes = preset("vivid");
        // Every path gets the vivid bytes; the url source also passes the expected sha256.
        try (LocalHttps https = new LocalHttps(exchange -> {
            exchange.sendResponseHeaders(200, vividBytes.length);
            exchange.getResponseBody().write(vividBytes);
            exchange.close();
        })) {
            String vivid = sha256(vividBytes);
            assertEquals(vivid, value("applyLook", "source", Map.of("type", "url", "url", https.url("/v.gfx"), "sha256", vivid)));
        }
        // An unknown builtin name fails with E_UNKNOWN_PRESET through either job.
        assertEquals("E_UNKNOWN_PRESET", call("setBuiltinLook", "name", "nope")[0]);
        assertEquals("E_UNKNOWN_PRESET", call("applyLook", "source", Map.of("type", "builtin", "name", "nope"))[0]);
        // A source type such as gif, or a missing source, fails with E_ARGS, and two bytes that
        // are not a look fail with E_FORMAT.
        assertEquals("E_ARGS", call("applyLook", "source", Map.of("type", "gif"))[0]);
        assertEquals("E_ARGS", call("applyLook")[0]);
        assertEquals("E_FORMAT", call("setLookBytes", "bytes", new byte[] {1, 2})[0]);
        // None of these failed jobs replaced the pending look, so Vivid is still there.
        assertEquals("Vivid", applied().getName());
    }

    @Test
    public void adjustmentsAreClampedToTheSchemaAndClearedBackToTheBase() {
        value("setBuiltinLook", "name", "natural");
        Map<?, ?> base = (Map<?, ?>) value("baseValues");
        // The reply lists warnings only for the unknown key glow; out-of-range values are clamped
        // without a warning.
        assertEquals(List.of("unknown tone parameter 'glow'"), value("setAdjustments",
                "tone", Map.of("smoothness", 1.7, "brightness", -0.5, "glow", 1),
                "reshape", Map.of("eyeTilt", -3), "lipTintColor", List.of(1.2, 0.5, -0.1)));
        Map<?, ?> tone = group("currentValues", "tone");
        // Clamping traced: smoothness 1.7 becomes 1.0, brightness -0.5 is kept, eyeTilt -3 becomes
        // -1.0, and the lip tint (1.2, 0.5, -0.1) becomes (1.0, 0.5, 0.0), all returned as Floats.
        assertEquals(1.0f, tone.get("smoothness"));
        assertEquals(-0.5f, tone.get("brightness"));
        assertEquals(-1.0f, group("currentValues", "reshape").get("eyeTilt"));
        assertEquals(List.of(1.0f, 0.5f, 0.0f), group("currentValues", "region").get("lipTintColor"));
        // Adjustments change only currentValues; baseValues still holds the look's own values.
        assertEquals(base, value("baseValues"));
        // clearAdjustments answers no warnings and restores currentValues to the base.
        assertEquals(List.of(), value("clearAdjustments"));
        assertEquals(base, value("currentValues"));
    }

    @Test
    public void anOverlayGoesOverTheBaseAndTheLutIsSetOrRefused() {
        value("setBuiltinLook", "name", "natural");
        // The overlay takes its layers from vivid but keeps the base look, so the name stays
        // Natural while the first primary layer is vivid's glow.png.
        assertEquals(List.of(), value("setOverlay", "source", Map.of("type", "builtin", "name", "vivid")));
        assertEquals("Natural", applied().getName());
        assertEquals("glow.png", ((LayerSpec) applied().getPrimaryLayers().get(0)).getFile());
        // setOverlay with no source removes the overlay and its layers.
        assertEquals(List.of(), value("setOverlay"));
        assertEquals(List.of(), applied().getPrimaryLayers());

        assertEquals(List.of(), value("setLut", "name", "none"));
        // The LUT name none is accepted and reported as source none with an empty name.
        assertEquals(Map.of("source", "none", "name", ""), group("currentValues", "lut"));
        // Three bytes that are not a LUT, and a name holding a parent-directory part, are both
        // refused with E_LUT.
        assertEquals("E_LUT", call("setLut", "bytes", new byte[] {1, 2, 3})[0]);
        assertEquals("E_LUT", call("setLut", "name", "../x")[0]);
        // setLut with no argument brings back the look's own LUT from baseValues.
        assertEquals(List.of(), value("setLut"));
        assertEquals(group("baseValues", "lut"), group("currentValues", "lut"));
    }

    @Test
    public void settersReachTheRendererAndStatsReportIt() {
        FrameRenderer renderer = session.getRenderer();
        assertEquals(true, value("setResolution", "resolution", 720));
        assertEquals(720, renderer.getTargetHeight());
        assertEquals(true, value("setAutoResolution", "enabled", true));
        // In auto mode the renderer picks its own target, 540, in place of the manual 720.
        assertEquals(540, renderer.getTargetHeight());
        // A manual resolution leaves auto mode.
        assertEquals(true, value("setResolution", "resolution", 360));
        assertEquals(false, renderer.getAutoMode());
        assertEquals(360, renderer.getTargetHeight());
        assertEquals(true, value("setEnabled", "enabled", false));
        assertEquals(true, renderer.getPaused());
        // setEnabled with no argument resumes, so the enabled argument defaults to true.
        assertEquals(true, value("setEnabled"));
        assertEquals(false, renderer.getPaused());
        assertEquals(true, value("setMirrorStream", "mirror", true));
        assertEquals(true, renderer.getMirrored());
        assertEquals(true, value("setPerformanceMode", "mode", "saver"));
        assertEquals(app.render.LandmarkResult.SAVER, renderer.getRequestedMode());
        assertEquals(true, value("setStreaming", "on", false));
        assertEquals(false, session.getStreaming());
        Map<?, ?> stats = (Map<?, ?>) value("stats");
        // No frames have flowed yet, so every count is zero; faceHitPct and faceInView come back
        // as Doubles.
        assertEquals(0, stats.get("framesSent"));
        assertEquals(0.0, stats.get("faceHitPct"));
        assertEquals(0.0, value("faceInView"));

        // The camera as EngineStarter binds it, on the camera stand-in, into the camera texture an engine's init makes.
        session.getRenderer().setSurfaceTexture(new android.graphics.SurfaceTexture(0));
        FaceExposureController camera = session.getExposure();
        camera.setLifecycleOwner(example.activity);
        camera.bind(androidx.camera.lifecycle.ProcessCameraProvider.getInstance(example.activity), message -> kotlin.Unit.INSTANCE);
        // Idling 50 ms lets the camera bind complete before the lens is switched.
        example.idleFor(50);
        // Each switchCamera call toggles the lens and answers the one now in use, starting from
        // front.
        assertEquals("back", value("switchCamera"));
        assertEquals("front", value("switchCamera"));
        assertEquals(true, value("setFaceExposure", "on", false));
        // Turning face exposure off stops the exposure controller.
        assertEquals(false, camera.isRunning());
    }

    @Test
    public void theDebugBroadcastSwitchesPerfLogging() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Registered as EngineStarter registers it while FlagHolder.debug is set.
        androidx.core.content.ContextCompat.registerReceiver(context, new app.receiver.ActionReceiver(session.getPlugin(), 1),
                new android.content.IntentFilter("com.zalrelin.effects.DEBUG"), null, null, androidx.core.content.ContextCompat.RECEIVER_EXPORTED);
        boolean before = app.render.FlagHolder.logTimings;
        // Each broadcast flips the flags, so two sends bring the static FlagHolder values back to
        // where other tests left them.
        for (boolean expected : new boolean[] {!before, before}) {
            context.sendBroadcast(new android.content.Intent("com.zalrelin.effects.DEBUG"));
            // Idling lets the main looper deliver the broadcast to the receiver.
            example.idleFor(10);
            assertEquals(expected, app.render.FlagHolder.logTimings);
            assertEquals(expected, app.render.FlagHolder.logStages);
            // The session's debug log flag flips together with logTimings and logStages.
            assertEquals(expected, session.getDebugLog());
        }
    }
}
