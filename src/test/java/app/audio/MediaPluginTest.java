/*
 * Robolectric tests of MediaPlugin's media-info reply and its handling of permission results.
 * Every answer goes to one recording Result, which stores success values, error codes or
 * "notImplemented" in the order they come, so each test checks replies by position.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {
    private final List<Object> replies = new ArrayList<>();
    private final MethodChannel.Result result = new MethodChannel.Result() {
        @Override public void success(Object value) { replies.add(value); }
        @Override public void error(String code, String message, Object details) { replies.add(code); }
        @Override public void notImplemented() { replies.add("notImplemented"); }
    };

    @Test
    public void mediaInfoGivesThePathAndItsDurationOrMinusOne() {
        // Only /rec/a.m4a gets a duration in the shadow retriever, so the second path tests the -1
        // fallback.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/rec/a.m4a"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        MediaPlugin plugin = new MediaPlugin();
        plugin.setSource(new RecorderSettings("/rec/a.m4a"));
        plugin.getMediaInfo(result);
        plugin.setSource(new RecorderSettings("/rec/none.m4a"));
        plugin.getMediaInfo(result);
        plugin.setSource(null);
        plugin.getMediaInfo(result);
        assertEquals(Map.of("resultFilePath", "/rec/a.m4a", "resultDuration", 1500), replies.get(0));
        assertEquals(Map.of("resultFilePath", "/rec/none.m4a", "resultDuration", -1), replies.get(1));
        // With no source, the reply still has a resultFilePath key, but its value is null; Map.of
        // cannot hold a null, so this case is checked key by key.
        Map<?, ?> none = (Map<?, ?>) replies.get(2);
        assertEquals(-1, none.get("resultDuration"));
        assertTrue(none.containsKey("resultFilePath") && none.get("resultFilePath") == null);
    }

    @Test
    public void permissionResultAnswersOnlyRequest1001WithTheFirstGrant() {
        MediaPlugin plugin = new MediaPlugin();
        plugin.setPendingResult(new ResultForwarder(result));
        String[] permissions = {android.Manifest.permission.RECORD_AUDIO};
        // Returns true only for a granted request 1001. Both later 1001 calls still reply false
        // through the same forwarder. Request 7 returns false without replying, which leaves three
        // replies in all.
        assertTrue(plugin.onRequestPermissionsResult(1001, permissions, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertFalse(plugin.onRequestPermissionsResult(1001, permissions, new int[] {PackageManager.PERMISSION_DENIED}));
        assertFalse(plugin.onRequestPermissionsResult(1001, permissions, new int[0]));
        assertFalse(plugin.onRequestPermissionsResult(7, permissions, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertEquals(List.of(true, false, false), replies);
    }
}
