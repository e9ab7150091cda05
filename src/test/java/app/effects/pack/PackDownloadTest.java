/*
 * Drives FaceModelManager directly against a local HTTPS server through three downloads. A
 * manifest that is not JSON fails with E_MANIFEST, a slow one shut down mid-request ends not
 * installed, and a good one installs and is then cached as ready. Every PackStatus the manager
 * reports is collected in seen, and await polls until the latest one has the wanted type. reset at
 * the end removes the pack.
 */
package app.effects.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.render.LocalHttps;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackDownloadTest {
    /**
     * Statuses may be added from download threads while await reads, which the copy-on-write list
     * allows.
     */
    private final List<PackStatus> seen = new CopyOnWriteArrayList<>();

    @Test
    public void packInstallsFromItsManifestReportsABadOneIsCancelledAndIsRemoved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        byte[] model = "model-bytes".getBytes();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(model)) sha.append(String.format("%02x", b));
        String manifest = "{\"files\": [{\"name\": \"face.tflite\", \"url\": \"face.tflite\", \"sha256\": \"" + sha + "\", \"size\": 11}]}";
        FaceModelManager.INSTANCE.getListeners$gc_streaming().add(status -> { seen.add(status); return Unit.INSTANCE; });
        CountDownLatch cancelled = new CountDownLatch(1);
        try (LocalHttps https = new LocalHttps(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Requests under /slow wait until the latch is released or 5 s pass, which keeps that
            // download in flight while shutdown runs.
            if (path.startsWith("/slow")) {
                try {
                    cancelled.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = path.endsWith("manifest.json") ? manifest.getBytes() : path.endsWith(".tflite") ? model : "not json".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        })) {
            FaceModelManager.INSTANCE.setManifestUrl(app, https.url("/bad.json"));
            FaceModelManager.INSTANCE.start(app);
            FailedResult failed = (FailedResult) await(FailedResult.class);
            assertEquals("E_MANIFEST", failed.getCode());

            FaceModelManager.INSTANCE.setManifestUrl(app, https.url("/slow/manifest.json"));
            FaceModelManager.INSTANCE.start(app);
            // shutdown runs while the manifest request is held, and only then is the request
            // released; the last status must be not installed.
            FaceModelManager.INSTANCE.shutdown();
            cancelled.countDown();
            await(PackNotInstalled.class);

            FaceModelManager.INSTANCE.setManifestUrl(app, https.url("/pack/manifest.json"));
            FaceModelManager.INSTANCE.start(app);
            await(PackReady.class);
            // Before ready, a progress report with all 11 bytes done must have been seen.
            assertTrue(seen.stream().anyMatch(s -> s instanceof PackDownloading && ((PackDownloading) s).getBytesDone() == 11));
            assertSame(PackReady.INSTANCE, FaceModelManager.INSTANCE.getCachedResult(app));
        }
        FaceModelManager.INSTANCE.reset(app);
        assertSame(PackNotInstalled.INSTANCE, FaceModelManager.INSTANCE.getCachedResult(app));
    }

    private PackStatus await(Class<?> type) throws InterruptedException {
        // Polls every 10 ms for up to 10 s; only the latest status counts, so an earlier match in
        // the list is ignored.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (!seen.isEmpty() && type.isInstance(seen.get(seen.size() - 1))) return seen.get(seen.size() - 1);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + seen);
    }
}
