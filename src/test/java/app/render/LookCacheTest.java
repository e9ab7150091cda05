package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookCacheTest {
    private static final byte[] LOOK = "look-bytes".getBytes();

    @Test
    public void httpsLooksAreCachedFailuresCarryTheirCodeAndHttpIsRefused() throws Exception {
        File root = Files.createTempDirectory("looks").toFile();
        DownloadCache cache = new DownloadCache(root, () -> 1024L, bytes -> null);
        try (LocalHttps https = new LocalHttps(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a.gfx");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? LOOK.length : -1);
            if (found) exchange.getResponseBody().write(LOOK);
            exchange.close();
        })) {
            LookResult fetched = cache.fetchDeduplicated(https.url("/a.gfx"), null);
            assertArrayEquals(LOOK, ((BytesLookResult) fetched).getBytes());
            assertEquals(LOOK.length, cache.cacheSize());
            assertEquals("E_HTTP_404", ((CodedFailure) cache.fetchDeduplicated(https.url("/b.gfx"), null)).getCode());
            String cached = https.url("/a.gfx");
            https.close();
            assertArrayEquals(LOOK, ((BytesLookResult) cache.fetchDeduplicated(cached, null)).getBytes());
        }
        assertEquals("E_INSECURE_URL", ((CodedFailure) cache.fetchDeduplicated("http://127.0.0.1:1/a.gfx", null)).getCode());
        cache.clearCache();
        assertEquals(0L, cache.cacheSize());
    }
}
