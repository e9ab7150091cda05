package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import androidx.camera.lifecycle.ProcessCameraProvider;
import app.render.EglWorker;
import app.render.FrameOutput;
import app.render.FrameRenderer;
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import example.Example;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.webrtc.MediaStream;
import org.webrtc.VideoSource;

/**
 * The per-frame path on a session built as EngineStarter builds it, behind the sealed engine: the camera stand-in's
 * preview frames reach the renderer and are drawn with the look, the preview's encoder thread drains them, a stream
 * attached through "zalrelin_effects_webrtc" receives them, and the analysis frames reach the face tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class FramePathTest {
    private final Example example = new Example(new PrintStream(new ByteArrayOutputStream(), true));

    @Before
    public void cameraAndEgl() throws Exception {
        EffectsChannel.setEglNoHandles();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stop() {
        assertEquals(true, EffectsChannel.value(example, "stop"));
    }

    @Test
    public void cameraFramesAreDrawnToThePreviewAndTheStreamAndAnalysisFramesReachTheTracker() throws Exception {
        Session session = EffectsChannel.startedSession(example);
        FrameRenderer renderer = session.getRenderer();
        EglWorker worker = session.getWorker();
        worker.getThread().start();
        worker.setHandler(new Handler(worker.getThread().getLooper()));
        // The engine's init as ServiceCallable runs it; here it stops at the sealed bundle's first shader, after the
        // EGL context, the camera texture and its SurfaceTexture exist.
        worker.submit(() -> {
            try {
                return worker.initEgl();
            } catch (Throwable sealed) {
                return false;
            }
        });
        assertNotNull(renderer.getSurfaceTexture());
        renderer.setOnFrame(() -> {
            worker.cameraFrameReceived();
            return Unit.INSTANCE;
        });
        // The test's stand-in for the sealed bundle: every entry empty (GL here compiles any source).
        renderer.setAssetReader(new FrameOutput(name -> new byte[0]));
        renderer.setStreamWidth(720);
        renderer.setStreamHeight(1280);
        session.setStreaming(true);
        worker.submit(() -> {
            renderer.attachSurface(session.getPreviewSurface(), 1080, 1920);
            return null;
        });
        assertNotNull(renderer.getEncoder());
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("presets/soft.gfx")) {
            EffectsChannel.value(example, "applyLook", "source", Map.of("type", "bytes", "bytes", in.readAllBytes()));
        }

        String streamId = (String) ((Map<?, ?>) ((Object[]) example.call("FlutterWebRTC.Method", "createLocalMediaStream", null)[0])[0]).get("streamId");
        Map<?, ?> track = (Map<?, ?>) ((Object[]) example.call("zalrelin_effects_webrtc", "attach", Map.of("streamId", streamId, "textureFrames", true))[0])[0];
        assertNotNull(track.get("trackId"));
        MediaStream stream = FlutterWebRTCPlugin.sharedSingleton.getStreamForId(streamId, "");
        VideoSource source = stream.videoTracks.get(stream.videoTracks.size() - 1).getSource();

        // The camera as EngineStarter binds it, on the camera stand-in.
        FaceExposureController camera = session.getExposure();
        camera.setFrameCallback(bitmap -> {
            renderer.trackFrame(bitmap);
            return Unit.INSTANCE;
        });
        camera.setLifecycleOwner(example.activity);
        long before = System.nanoTime();
        camera.bind(ProcessCameraProvider.getInstance(example.activity), message -> Unit.INSTANCE);
        example.idleUntil(() -> source.capturedFrames().size() >= 3 && renderer.getTracker().getProcessedCount() >= 2);
        ProcessCameraProvider.getInstance(example.activity).get().unbindAll();
        long after = System.nanoTime();

        assertEquals(1280, renderer.getFrameWidth());
        assertTrue(renderer.stats.renderedFrames.get() >= 3);
        assertTrue(renderer.getAppliedLook() != null);
        // Each drawn frame held one of the preview's two slots until the encoder thread drew and swapped it.
        worker.submit(() -> null);
        CountDownLatch drained = new CountDownLatch(1);
        renderer.getEncoder().getHandler().post(drained::countDown);
        assertTrue(drained.await(3, TimeUnit.SECONDS));
        assertEquals("[0, 0]", renderer.getDoneSync().toString());
        List<VideoSource.Captured> frames = source.capturedFrames();
        assertTrue(frames.size() >= 3);
        for (VideoSource.Captured frame : frames) {
            assertEquals(720, frame.width);
            assertTrue(frame.timestampNs >= before && frame.timestampNs <= after);
        }
        // The detector's native library cannot load here: each analysis frame ends as a miss.
        assertTrue(renderer.getTracker().getProcessedCount() >= 2);
        assertEquals(0L, renderer.getTracker().getFaceDetectedCount());
    }
}
