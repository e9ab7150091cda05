/*
 * Runs the "zalrelin_effects_webrtc" channel through Example, with sessions from
 * EffectsChannel.startedSession and local streams from the "FlutterWebRTC.Method" channel. attach
 * is checked for its error codes in a fixed order: E_NOT_STARTED without a session, E_ARGS without
 * streamId, E_WEBRTC for an unknown stream, E_GL without an EGL context current on the session's
 * render thread, and success once the test makes one current there. The other tests use the
 * session holder and a CameraFrameCapturer feeding a VideoSource's observer, through detach and
 * through FrameForwarder. EffectsRegistry is process-wide, so every plugin's session is cleared
 * after each test.
 */
package zalrelin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.SystemClock;
import app.effects.EffectsChannel;
import app.effects.EffectsRegistry;
import app.effects.FaceEffectsPlugin;
import app.effects.FrameForwarder;
import app.effects.Session;
import app.render.EglWorker;
import app.render.FrameInfo;
import example.Example;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.VideoSource;

/**
 * "zalrelin_effects_webrtc" as MainActivity registers it: attach's checks in order, detach, the
 * session holder both go through, and the per-frame path into a WebRTC capturer observer.
 */
@RunWith(RobolectricTestRunner.class)
public class WebrtcChannelTest {
    /**
     * Example's printed output is discarded.
     */
    private final Example example = new Example(new PrintStream(new ByteArrayOutputStream(), true));

    @Before
    public void eglNoHandles() throws Exception {
        EffectsChannel.setEglNoHandles();
    }

    /** The registry outlives a test: no session is left for the next one. */
    @After
    public void dropSessions() {
        // Clears the session of every registered plugin, so the next test starts with none.
        for (FaceEffectsPlugin plugin : EffectsRegistry.INSTANCE.getList()) plugin.setSession(null);
    }

    private Object[] call(String channel, String method, Object args) {
        // As in the other channel tests, the first element of Example's reply is the reply array.
        return (Object[]) example.call(channel, method, args)[0];
    }

    @Test
    public void attachChecksTheSessionArgumentsStreamAndEngineContextInOrderThenAddsATrack() {
        // A real stream id from the WebRTC channel, so later failures come from the effects side
        // alone.
        String streamId = (String) ((Map<?, ?>) call("FlutterWebRTC.Method", "createLocalMediaStream", null)[0]).get("streamId");
        // No session has been started yet.
        assertEquals("E_NOT_STARTED", call("zalrelin_effects_webrtc", "attach", Map.of("streamId", streamId))[0]);
        Session session = EffectsChannel.startedSession(example);
        assertEquals("E_ARGS", call("zalrelin_effects_webrtc", "attach", Map.of())[0]);
        // A stream id the WebRTC side doesn't know.
        assertEquals("E_WEBRTC", call("zalrelin_effects_webrtc", "attach", Map.of("streamId", "unknown"))[0]);
        // A valid stream, but no EGL context is current on the render thread; the failed attach
        // leaves no capturer.
        assertEquals("E_GL", call("zalrelin_effects_webrtc", "attach", Map.of("streamId", streamId))[0]);
        assertNull(session.getCapturer());

        // With an engine context current on the session's render thread, as a started engine has it.
        EglWorker worker = session.getWorker();
        // The test starts the worker's thread itself and gives it a Handler on its looper, as a
        // started engine would have.
        worker.getThread().start();
        worker.setHandler(new Handler(worker.getThread().getLooper()));
        // runOnRenderThread hands back the block's result; non-null means a context became current
        // on that thread.
        assertNotNull(worker.runOnRenderThread(() -> {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            EGL14.eglInitialize(display, new int[2], 0, new int[2], 1);
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            // EGL_NONE alone asks for no particular attributes, and only the first matching config
            // is taken.
            EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1x1 pbuffer, so that eglMakeCurrent has a surface to bind.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // Returns the current context only when eglMakeCurrent succeeds, otherwise null.
            return EGL14.eglMakeCurrent(display, surface, surface, context) ? EGL14.eglGetCurrentContext() : null;
        }));
        // The same stream id that failed with E_GL now attaches and answers a track id.
        String trackId = (String) ((Map<?, ?>) call("zalrelin_effects_webrtc", "attach", Map.of("streamId", streamId))[0]).get("trackId");
        assertTrue(trackId.startsWith("zalrelin-"));
        assertNotNull(session.getCapturer());
        // quitSafely lets pending messages run before the render thread ends.
        worker.getThread().quitSafely();
    }

    @Test
    public void detachStopsTheAttachedSourceAndAStaleSessionTakesNone() {
        Session session = EffectsChannel.startedSession(example);
        VideoSource source = new VideoSource(false);
        CameraFrameCapturer capturer = new CameraFrameCapturer(source.getCapturerObserver(), EGL14.eglGetCurrentContext(), false);
        // Accepted while this holder's session is the started one.
        assertTrue(session.getHolder().attachCapturer(capturer));
        assertSame(capturer, session.getCapturer());
        // detach answers true at once; the stop runs on the main looper, which idleMainLooper then
        // drains.
        assertEquals(true, call("zalrelin_effects_webrtc", "detach", null)[0]);
        ShadowLooper.idleMainLooper();
        assertNull(session.getCapturer());
        // The VideoSource sees its capturer stopped.
        assertTrue(source.capturerStopped());

        // Starting another session leaves the first one stale, and its holder then refuses the
        // capturer.
        EffectsChannel.startedSession(example);
        assertFalse(session.getHolder().attachCapturer(capturer));
    }

    @Test
    public void forwardedFramesReachTheObserverOldestFirstOnTheNanoTimeClock() {
        VideoSource source = new VideoSource(false);
        CameraFrameCapturer capturer = new CameraFrameCapturer(source.getCapturerObserver(), EGL14.eglGetCurrentContext(), false);
        // Frames queued on the forwarder are sent to the capturer and on to the source's observer.
        FrameForwarder forwarder = new FrameForwarder(capturer);
        long rendered = SystemClock.elapsedRealtimeNanos();
        // Frame 1 is 64x48 and is stamped with the current elapsedRealtime.
        forwarder.queueBuffers(new FrameInfo(1, 64, 48, rendered, 0L));
        long before = System.nanoTime();
        // No GL runs here, so the first frame's fence reads as signalled and it goes out first.
        forwarder.queueBuffers(new FrameInfo(2, 32, 24, rendered, 0L));
        long after = System.nanoTime();
        List<VideoSource.Captured> frames = source.capturedFrames();
        assertEquals(1, frames.size());
        // A width of 64 shows that the frame that went out is frame 1.
        assertEquals(64, frames.get(0).width);
        // The test clock stands still, so a frame rendered "now" on the elapsedRealtime clock goes out
        // as "now" on the nanoTime clock.
        assertTrue(frames.get(0).timestampNs >= before && frames.get(0).timestampNs <= after);

        // After stop, queued frames are dropped: the count stays at 1 despite two more frames.
        capturer.stop();
        assertTrue(source.capturerStopped());
        forwarder.queueBuffers(new FrameInfo(3, 16, 16, rendered, 0L));
        forwarder.queueBuffers(new FrameInfo(4, 16, 16, rendered, 0L));
        assertEquals(1, frames.size());
    }
}
