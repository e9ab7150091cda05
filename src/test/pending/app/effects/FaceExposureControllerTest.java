package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.opengl.EGL14;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import app.render.EglWorker;
import app.render.FrameRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The exposure controller's decisions on the camera stand-in: face-brightness EV steps from the
 * analysis frames' face luma, and the low-light fps switch from capture results. showFace is the
 * one line that says where the renderer keeps the face box FrameRenderer.seen reads.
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
        renderer.setFace(on ? new float[] {0.25f, 0.25f, 0.75f, 0.75f} : null);
    }

    @Before
    public void bind() {
        renderer = new FrameRenderer(context);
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

    /** Runs the loop for [ms] of clock time in 250 ms ticks, letting frames in between; gives the EV indices it passed. */
    private List<Integer> run(long ms) throws InterruptedException {
        List<Integer> seen = new ArrayList<>();
        for (long t = 0; t < ms; t += 250) {
            Thread.sleep(60);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            int ev = controller.getBoundCamera().getCameraInfo().getExposureState().getExposureCompensationIndex();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != ev) seen.add(ev);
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
        List<Integer> eased = run(4000);
        assertEquals(List.of(-2, -1, 0), eased);
        // Face exposure off puts the index back to 0 at once.
        showFace(true);
        run(2000);
        controller.setRunning(false);
        assertEquals(List.of(0), run(250));
        assertTrue(errors.isEmpty());
    }

    private void result(int iso, long exposureMs) {
        new CaptureResultCallback(controller).onCaptureCompleted(SESSION, ReflectionHelpers.callConstructor(CaptureRequest.class),
                TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                        .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureMs * 1_000_000L)
                        .build());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    private Range<Integer> fpsRange() {
        Camera2CameraControl control = Camera2CameraControl.from(controller.getBoundCamera().getCameraControl());
        return (Range<Integer>) control.getCaptureRequestOptions().getOptions().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
    }

    @Test
    public void lowLightSwitchesTheFpsRangeWithHysteresis() {
        renderer.setFaceLost(true);
        // 33 ms at ISO 800 is 26400 (>= 24000): on after 2 s of such frames.
        result(800, 33);
        result(800, 33);
        assertFalse(renderer.isBackLit());
        result(800, 33);
        assertTrue(renderer.isBackLit());
        assertEquals(new Range<>(15, 30), fpsRange());
        // 23000 is inside the hysteresis band: nothing changes.
        result(1000, 23);
        // Below 22000: off only after 4 s.
        result(800, 10);
        result(800, 10);
        result(800, 10);
        result(800, 10);
        assertTrue(renderer.isBackLit());
        result(800, 10);
        assertFalse(renderer.isBackLit());
        assertEquals(new Range<>(30, 30), fpsRange());
    }

    private static final CameraCaptureSession SESSION = new CameraCaptureSession() {
        @Override public CameraDevice getDevice() { return null; }
        @Override public void prepare(Surface surface) {}
        @Override public void prepare(int max, Surface surface) {}
        @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configs) {}
        @Override public int capture(CaptureRequest r, CaptureCallback c, Handler h) { return 0; }
        @Override public int captureBurst(List<CaptureRequest> r, CaptureCallback c, Handler h) { return 0; }
        @Override public int setRepeatingRequest(CaptureRequest r, CaptureCallback c, Handler h) { return 0; }
        @Override public int setRepeatingBurst(List<CaptureRequest> r, CaptureCallback c, Handler h) { return 0; }
        @Override public void stopRepeating() {}
        @Override public void abortCaptures() {}
        @Override public boolean isReprocessable() { return false; }
        @Override public Surface getInputSurface() { return null; }
        @Override public void close() {}
        @Override public void tearDown(Surface surface) {}
    };
}
