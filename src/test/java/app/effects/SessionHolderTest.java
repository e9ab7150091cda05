package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.internal.auth.c0_2;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import session.SessionEntry;
import session.SessionRegistry;

/**
 * The session holder that attach and detach go through (c0_2.A): a frame source replaces the
 * session's current one, which is stopped on the session's handler; null detaches; a session that
 * is no longer the active one takes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionHolderTest {
    private final List<String> stopped = new ArrayList<>();

    private FrameSource source(String name) {
        return new FrameSource() {
            @Override public String getTag() { return name; }
            @Override public int getFrameCount() { return 0; }
            @Override public void setFrameCount(int value) {}
            @Override public Map<String, Object> getStats() { return Map.of(); }
            @Override public boolean getMirror() { return false; }
            @Override public void stop() { stopped.add(name); }
            @Override public void deliverFrame() {}
        };
    }

    @Test
    public void attachReplacesAndDetachStopsTheSessionSource() {
        SessionRegistry registry = new SessionRegistry();
        SessionEntry entry = new SessionEntry(new Handler(Looper.getMainLooper()));
        registry.setActive(entry);
        c0_2 holder = new c0_2(0, registry, entry);
        FrameSource first = source("first");

        assertTrue(holder.A(first));
        assertTrue(holder.A(source("second")));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("first"), stopped);
        assertTrue(holder.A(null));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("first", "second"), stopped);
        assertNull(entry.getHandler());

        registry.setActive(new SessionEntry(new Handler(Looper.getMainLooper())));
        assertFalse(holder.A(first));
        assertNull(entry.getHandler());
    }
}
