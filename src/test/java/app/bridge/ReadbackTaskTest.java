/*
 * Puts a 6×4 RGBA image made of 2×2 colour blocks into slot 1 of the readback pipeline and runs
 * that slot's readback task directly. The test then checks each luma byte against the BT.601
 * limited-range formula and each chroma byte against the same formula applied to its block's mean
 * colour. It also checks that the VideoSource received one 6×4 frame and that slot 1's status went
 * from 2 to 3.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;

import android.opengl.EGL14;
import app.effects.FrameForwarder;
import app.render.BufferHolder;
import app.render.GlReadbackPipeline;
import java.nio.ByteBuffer;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoSource;
import zalrelin.webrtc.CameraFrameCapturer;

/** The I420 sink's copy: a mapped RGBA slot becomes BT.601 I420 planes handed to the capturer. */
@RunWith(RobolectricTestRunner.class)
public class ReadbackTaskTest {
    // 2×2 blocks, three across and two down: red, green, blue / white, black, red over blue.
    private static final int[][][] BLOCKS = {
        {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}},
        {{255, 255, 255}, {0, 0, 0}, null},
    };

    private static int[] pixel(int x, int y) {
        int[] block = BLOCKS[y / 2][x / 2];
        // The null block is split into red on even rows and blue on odd rows, so its chroma sample
        // is the mean of two colours rather than of one.
        return block != null ? block : y % 2 == 0 ? new int[] {255, 0, 0} : new int[] {0, 0, 255};
    }

    @Test
    public void aMappedRgbaSlotReachesTheCapturerAsBt601I420() {
        int w = 6;
        int h = 4;
        GlReadbackPipeline pipeline = new GlReadbackPipeline((Function1<Long, Unit>) ns -> Unit.INSTANCE);
        pipeline.setWidth(w);
        pipeline.setHeight(h);
        BufferHolder[] heap = new BufferHolder[4];
        // Each holder has room for w·h·3/2 = 36 bytes, one I420 frame: 24 luma bytes and two
        // chroma planes of 6 bytes each.
        for (int i = 0; i < 4; i++) heap[i] = new BufferHolder(pipeline, i, w * h * 3 / 2);
        pipeline.setHeap(heap);
        VideoSource source = new VideoSource(false);
        pipeline.setListener(new FrameForwarder(new CameraFrameCapturer(source.getCapturerObserver(), EGL14.eglGetCurrentContext(), false)));
        ByteBuffer mapped = ByteBuffer.allocateDirect(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] p = pixel(x, y);
                mapped.put((byte) p[0]).put((byte) p[1]).put((byte) p[2]).put((byte) 255);
            }
        }
        pipeline.getQueuedHeap()[1] = mapped;
        pipeline.getStatus().set(1, 2);

        pipeline.getReadbackTasks()[1].run();

        // The converted planes are read from heap[0], although the mapped data sat in slot 1.
        BufferHolder holder = heap[0];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] p = pixel(x, y);
                // For red (255, 0, 0) this is 16 + 65.481 ≈ 81.5, so a byte of 81 passes within
                // the 1.0 tolerance; the & 0xFF reads the byte as unsigned.
                assertEquals(16 + (65.481 * p[0] + 128.553 * p[1] + 24.966 * p[2]) / 255, holder.getPlaneY().get(y * w + x) & 0xFF, 1.0);
            }
        }
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                double[] mean = new double[3];
                for (int c = 0; c < 3; c++) {
                    mean[c] = (pixel(2 * x, 2 * y)[c] + pixel(2 * x + 1, 2 * y)[c] + pixel(2 * x, 2 * y + 1)[c] + pixel(2 * x + 1, 2 * y + 1)[c]) / 4.0;
                }
                // For the split block, the mean (127.5, 0, 127.5) gives U = 128 + 74.203/2 ≈ 165.1
                // and V = 128 + 93.786/2 ≈ 174.9.
                assertEquals(128 + (-37.797 * mean[0] - 74.203 * mean[1] + 112 * mean[2]) / 255, holder.getPlaneU().get(y * w + x) & 0xFF, 1.0);
                assertEquals(128 + (112 * mean[0] - 93.786 * mean[1] - 18.214 * mean[2]) / 255, holder.getPlaneV().get(y * w + x) & 0xFF, 1.0);
            }
        }
        List<VideoSource.Captured> frames = source.capturedFrames();
        assertEquals(1, frames.size());
        assertEquals(w, frames.get(0).width);
        assertEquals(h, frames.get(0).height);
        assertEquals(3, pipeline.getStatus().get(1));
    }
}
