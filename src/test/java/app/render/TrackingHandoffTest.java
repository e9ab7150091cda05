package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Analysis frames to the tracker (FrameRenderer.trackFrame, the camera's frameCallback): a frame that
 * arrives while the detector is busy waits as the pending frame, and the detector that cannot be
 * built here (no TFLite native library) makes each frame a miss.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingHandoffTest {
    private final FrameRenderer renderer = new FrameRenderer(RuntimeEnvironment.getApplication());
    private final FaceTracker tracker = renderer.getTracker();

    @After
    public void close() {
        renderer.closeTracking();
    }

    private static Bitmap frame(int argb) {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb);
        return bitmap;
    }

    /** Waits until everything queued on the detector's thread so far has run. */
    private void settle() throws Exception {
        renderer.trackingSlot.getExecutor().getValue().submit(() -> { }).get();
    }

    @Test
    public void aFrameArrivingWhileBusyIsTheNewestPendingFrameTheRunningTaskTakesOver() throws Exception {
        ExecutorService thread = renderer.trackingSlot.getExecutor().getValue();
        CountDownLatch hold = new CountDownLatch(1);
        thread.execute(() -> { try { hold.await(); } catch (InterruptedException e) { throw new RuntimeException(e); } });
        renderer.trackFrame(frame(0xff101010));
        renderer.trackFrame(frame(0xff202020));
        renderer.trackFrame(frame(0xff303030));
        synchronized (tracker.getPendingLock()) {
            assertEquals(0xff303030, tracker.getPendingPixels()[0]);
            assertEquals(48, tracker.getPendingWidth() * tracker.getPendingHeight());
        }
        hold.countDown();
        settle();
        // The first frame and the newest pending one ran; the replaced one did not.
        assertEquals(2L, tracker.getProcessedCount());
        assertEquals(-1L, tracker.getPendingRequestTs());
        assertFalse(renderer.trackingSlot.getBusy().get());
    }

    @Test
    public void aFrameWhoseDetectorCannotBeBuiltEndsAsAMissAndFreesTheSlot() throws Exception {
        renderer.trackFrame(frame(0xff808080));
        settle();
        renderer.trackFrame(frame(0xff808080));
        settle();
        assertNull(renderer.trackingSlot.getCurrent());
        assertEquals(2L, tracker.getProcessedCount());
        assertEquals(0L, tracker.getFaceDetectedCount());
        assertFalse(tracker.getFaceFound());
    }
}
