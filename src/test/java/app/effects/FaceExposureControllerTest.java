package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.opengl.EGL14;
import android.util.Range;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import app.render.EglWorker;
import app.render.FrameRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The exposure controller's decisions on the camera stand-in: face-brightness EV steps from the
 * analysis frames' face luma, and the low-light fps switch from its capture results. showFace puts a face box
 * into the renderer's tracker, where FrameRenderer.seen reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceExposureControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> errors = new ArrayList<>();
    private FrameRenderer renderer;
    private FaceExposureController controller;

    private static final class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);
        @Override public Lifecycle getLifecycle() { return registry; }
    }

    private void showFace(boolean on) {
        app.render.FaceTracker tracker = renderer.getTracker();
        tracker.setSpaceWidth(1f);
        tracker.setSpaceHeight(1f);
        float[] points = tracker.getScaledLandmarks();
        points[0] = 0.25f; points[1] = 0.25f; points[3] = 0.75f; points[4] = 0.75f;
        tracker.processLandmarks(0L, on ? 2 : 0, true);
        tracker.updateFade(android.os.SystemClock.uptimeMillis(), on);
    }

    /** EGL14's "no display / context / surface" handles, which its native class init sets on a device. */
    @Before
    public void bind() throws Exception {
        EffectsChannel.setEglNoHandles();
        renderer = new FrameRenderer(context);
        // The camera texture the preview draws into; an engine's init makes it before the camera binds.
        renderer.setSurfaceTexture(new SurfaceTexture(0));
        controller = new FaceExposureController(context, renderer, new EglWorker(renderer, EGL14.EGL_NO_CONTEXT));
        Owner owner = new Owner();
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);
        controller.setLifecycleOwner(owner);
        controller.bind(ProcessCameraProvider.getInstance(context), message -> { errors.add(message); return Unit.INSTANCE; });
    }

    @After
    public void unbind() {
        ProcessCameraProvider.setSceneLevel(100);
        controller.getCameraProvider().unbindAll();
    }

    private int ev() {
        return controller.getBoundCamera().getCameraInfo().getExposureState().getExposureCompensationIndex();
    }

    /** Runs the loop for {@code ms} of clock time in 250 ms ticks, letting frames in between; gives the EV indices it passed. */
    private List<Integer> run(long ms) throws InterruptedException {
        List<Integer> seen = new ArrayList<>(List.of(ev()));
        for (long t = 0; t < ms; t += 250) {
            Thread.sleep(60);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            if (seen.get(seen.size() - 1) != ev()) seen.add(ev());
        }
        return seen;
    }

    @Test
    public void faceLumaStepsExposureIntoTheBand() throws InterruptedException {
        showFace(true);
        // 200 is above 135: one step (1/3 EV) at a time, at most every 600 ms, until the face
        // reads 126 at -2.
        ProcessCameraProvider.setSceneLevel(200);
        assertEquals(List.of(0, -1, -2), run(3000));
        // Below 60 the step doubles, and 0 EV is the ceiling.
        ProcessCameraProvider.setSceneLevel(40);
        assertEquals(List.of(-2, 0), run(1500));
        // Bright again, then no face: the index holds for 2 s, then eases back to 0.
        ProcessCameraProvider.setSceneLevel(200);
        run(3000);
        showFace(false);
        assertEquals(List.of(-2, -1, 0), run(4000));
        // Face exposure off puts the index back to 0 at once.
        showFace(true);
        run(2000);
        controller.setRunning(false);
        assertEquals(List.of(-2, 0), run(250));
        assertTrue(errors.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private Range<Integer> fpsRange() {
        Camera2CameraControl control = Camera2CameraControl.from(controller.getBoundCamera().getCameraControl());
        return (Range<Integer>) control.getCaptureRequestOptions().getOptions().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
    }

    @Test
    public void lowLightSwitchesTheFpsRangeWithHysteresis() throws InterruptedException {
        renderer.setFaceLost(true);
        // The stand-in's results: scene 25 gives ISO x ms 32000 (>= 24000), on after 2 s.
        ProcessCameraProvider.setSceneLevel(25);
        run(1500);
        assertFalse(renderer.isLowLight());
        run(1000);
        assertTrue(renderer.isLowLight());
        assertEquals(new Range<>(15, 30), fpsRange());
        // 35 gives 22857, inside the 22000..24000 band: it stays on.
        ProcessCameraProvider.setSceneLevel(35);
        run(5000);
        assertTrue(renderer.isLowLight());
        // 100 gives 8000: off only after 4 s.
        ProcessCameraProvider.setSceneLevel(100);
        run(3500);
        assertTrue(renderer.isLowLight());
        run(1000);
        assertFalse(renderer.isLowLight());
        assertEquals(new Range<>(30, 30), fpsRange());
    }
}
