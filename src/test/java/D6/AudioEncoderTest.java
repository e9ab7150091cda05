package D6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {
    @Test
    public void drainFeedsTheQueuedPcmToTheCodecAndItsOutputToTheMuxerTrack() throws Exception {
        // The codec here copies its input to its output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16, 16, (in, out) -> out.put(in)));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        File out = File.createTempFile("rec", ".m4a");
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        AudioEncoder encoder = new AudioEncoder();
        encoder.setCodec(codec);
        encoder.setMuxer(muxer);
        encoder.setTrackIndex(muxer.addTrack(format));
        muxer.start();
        encoder.getPendingChunks().add(new byte[] {1, 2, 3, 4});
        encoder.getPendingChunks().add(new byte[] {5, 6});

        encoder.drain();
        muxer.stop();
        muxer.release();

        assertTrue(encoder.getPendingChunks().isEmpty());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, Files.readAllBytes(out.toPath()));
    }
}
