/*
 * Tests the "gc/video_prefetch" channel and the stream media source factories against a local HTTP
 * server started before each test. The server counts requests per path, records the User-Agent and
 * X-Room headers, and answers every path with the same 300,000 random bytes. Under /slow/ it
 * stalls after 1000 bytes until the release latch opens, which lets a test keep prefetches in
 * flight while it retains or cancels them. Outcomes are read through hit counts and VideoCache's
 * isCached over the whole body, and the tests wait with Example's idleUntil on a condition or
 * idleFor.
 */
package videoplayer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import com.sun.net.httpserver.HttpServer;
import example.Example;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPrefetchTest {
    /**
     * Body length, the Content-Length the server announces, and the span that cached() checks.
     */
    private static final int SIZE = 300_000;
    private final byte[] body = new byte[SIZE];
    /**
     * Per-path request counts; a concurrent map because the server's handler threads write while
     * the test thread reads.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * User-Agent and X-Room of the latest request per path, joined by a space, e.g. "agent/1 7"; a
     * missing header shows as "null".
     */
    private final Map<String, String> requestHeaders = new ConcurrentHashMap<>();
    /**
     * Opened once per test: tests that need whole bodies count it down before fetching, and
     * stopServer opens it so no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /** Serves SIZE bytes on any path; under /slow/ it sends 1000 and holds the rest until release. */
    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same body on every run.
        new java.util.Random(7).nextBytes(body);
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before any byte is sent, so a response later cut off still counts as a hit.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            requestHeaders.put(path, exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestHeaders().getFirst("X-Room"));
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // 1000 for /slow/ paths, otherwise the whole body, in which case the second write
                // sends nothing.
                int head = path.startsWith("/slow/") ? 1000 : SIZE;
                out.write(body, 0, head);
                out.flush();
                // Also reached after a full body: the response isn't closed until the latch opens
                // or 10 seconds pass.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, head, SIZE - head);
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Opening the latch first lets handlers blocked in await finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private int hits(String path) {
        AtomicInteger count = hits.get(path);
        // 0 for a path never requested.
        return count == null ? 0 : count.get();
    }

    private static String reply(Object[] reply) {
        return Example.describe(reply[0]);
    }

    private boolean cached(String url) {
        // True only when all SIZE bytes from offset 0 are in the cache.
        return VideoCache.getCache(RuntimeEnvironment.getApplication()).isCached(url, 0, SIZE);
    }

    @Test
    public void prefetchFillsTheVideoCacheOnceAndOtherMethodsAreNotImplemented() throws Exception {
        Example example = new Example(new PrintStream(new java.io.ByteArrayOutputStream()));
        String url = base + "/a.mp4";
        // Opened before the prefetch so the single fetch runs to the end without waiting.
        release.countDown();
        // prefetch answers with a null result right away; the download finishes later, hence the
        // wait on cached().
        assertEquals("success null", reply(example.call("gc/video_prefetch", "prefetch", Map.of("url", url))));
        example.idleUntil(() -> cached(url));
        // A second prefetch of a cached url must not reach the server: hits stays at 1 after
        // idling.
        example.call("gc/video_prefetch", "prefetch", Map.of("url", url));
        example.idleFor(200);
        assertEquals(1, hits("/a.mp4"));
        // A method the channel doesn't handle answers "not implemented".
        assertEquals("not implemented", reply(example.call("gc/video_prefetch", "pause", null)));
    }

    @Test
    public void retainAndCancelStopRunningPrefetchesAndForgetThem() throws Exception {
        Example example = new Example(new PrintStream(new java.io.ByteArrayOutputStream()));
        String first = base + "/slow/1.mp4";
        String second = base + "/slow/2.mp4";
        // The latch is still closed, so both requests stall after their first 1000 bytes.
        example.call("gc/video_prefetch", "prefetch", Map.of("url", first));
        example.call("gc/video_prefetch", "prefetch", Map.of("url", second));
        // Waits until each request has reached the server before changing anything.
        example.idleUntil(() -> hits("/slow/1.mp4") == 1 && hits("/slow/2.mp4") == 1);
        // Retaining only the second url and then cancelling it must leave neither cached, so both
        // running prefetches end up stopped.
        assertEquals("success null", reply(example.call("gc/video_prefetch", "retain", Map.of("urls", List.of(second)))));
        assertEquals("success null", reply(example.call("gc/video_prefetch", "cancel", Map.of("url", second))));
        // Opening the latch now would let any response still being read finish, so a prefetch that
        // survived would fill the cache.
        release.countDown();
        example.idleFor(300);
        assertFalse(cached(first));
        assertFalse(cached(second));
        // Forgotten urls are fetched again, this time to the end.
        example.call("gc/video_prefetch", "prefetch", Map.of("url", first));
        example.call("gc/video_prefetch", "prefetch", Map.of("url", second));
        example.idleUntil(() -> cached(first) && cached(second));
        // Two hits per path: the stopped fetch and the complete one.
        assertEquals(2, hits("/slow/1.mp4"));
        assertEquals(2, hits("/slow/2.mp4"));
    }

    @Test
    public void eachStreamTypeGetsItsMediaSource() {
        Context context = RuntimeEnvironment.getApplication();
        // The list index is the stream type: 0 and 4 give a progressive source, 1 smooth
        // streaming, 2 DASH, 3 HLS.
        List<String> expected = Arrays.asList("ProgressiveMediaSource", "SsMediaSource", "DashMediaSource", "HlsMediaSource", "ProgressiveMediaSource");
        for (int streamType = 0; streamType < expected.size(); streamType++) {
            // Empty headers; only the class of the created source is checked.
            StreamingMediaSourceFactory asset = new StreamingMediaSourceFactory(base + "/v", streamType, new HashMap<>(), "agent");
            MediaSource source = asset.getMediaSourceFactory(context).createMediaSource(asset.getMediaItem());
            assertEquals(expected.get(streamType), source.getClass().getSimpleName());
        }
        // Type 0 gives the default factory, even for an http url; type 1 gives the RTSP factory.
        assertTrue(new RtspMediaSourceFactory(base + "/v", 0).getMediaSourceFactory(context) instanceof DefaultMediaSourceFactory);
        assertTrue(new RtspMediaSourceFactory("rtsp://127.0.0.1/v", 1).getMediaSourceFactory(context) instanceof RtspMediaSource.Factory);
    }

    @Test
    public void streamingSourceSendsItsUserAgentAndHeaders() {
        Example example = new Example(new PrintStream(new java.io.ByteArrayOutputStream()));
        // Opened so the player's request isn't held after its body is sent.
        release.countDown();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Room", "7");
        StreamingMediaSourceFactory asset = new StreamingMediaSourceFactory(base + "/v.bin", 0, headers, "agent/1");
        // prepare on a real player starts loading, which is what sends the request.
        ExoPlayer player = new ExoPlayer.Builder(example.activity).build();
        player.setMediaSource(asset.getMediaSourceFactory(example.activity).createMediaSource(asset.getMediaItem()));
        player.prepare();
        // Waits only until the request arrives; the player is released without playing.
        example.idleUntil(() -> requestHeaders.containsKey("/v.bin"));
        player.release();
        // Both the user agent from the constructor and the X-Room entry from the headers map reach
        // the server.
        assertEquals("agent/1 7", requestHeaders.get("/v.bin"));
    }
}
