/*
 * Drives one DownloadCache against a LocalHttps server. The handler serves /a.gfx with ETag v1,
 * answers a matching If-None-Match with 304 and gives 404 for any other path. The test goes
 * through a first fetch, a pin mismatch, a 404, a fetch after the server stops, an http URL and a
 * clear. Each step checks either the bytes or the failure code.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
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
            // The body is unchanged, so its validator is answered with 304.
            if (found && "v1".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("ETag", "v1");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? LOOK.length : -1);
            if (found) exchange.getResponseBody().write(LOOK);
            exchange.close();
        })) {
            LookResult fetched = cache.fetchDeduplicated(https.url("/a.gfx"), null);
            assertArrayEquals(LOOK, ((BytesLookResult) fetched).getBytes());
            assertEquals(LOOK.length, cache.cacheSize());
            // The pin is the lowercase hex SHA-256 of other text, so it does not match the cached
            // body's digest.
            String otherPin = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("other".getBytes()));
            assertEquals("a cached body that misses the pin is not revalidated", "E_CHECKSUM",
                    ((CodedFailure) cache.fetchDeduplicated(https.url("/a.gfx"), otherPin)).getCode());
            assertEquals("E_HTTP_404", ((CodedFailure) cache.fetchDeduplicated(https.url("/b.gfx"), null)).getCode());
            String cached = https.url("/a.gfx");
            https.close();
            // With the server stopped, the earlier URL is still answered from the cache.
            assertArrayEquals(LOOK, ((BytesLookResult) cache.fetchDeduplicated(cached, null)).getBytes());
        }
        // Rejecting the http scheme does not depend on the server, so this check runs after it is
        // closed.
        assertEquals("E_INSECURE_URL", ((CodedFailure) cache.fetchDeduplicated("http://127.0.0.1:1/a.gfx", null)).getCode());
        cache.clearCache();
        assertEquals(0L, cache.cacheSize());
    }
}
