/*
 * Checks the pure decision helpers behind the RTC audio jobs by calling singletons or fresh
 * objects directly, with no Robolectric runner. The helpers covered are noise-suppression engine
 * fallback, frame shape checks, a slow-frame watchdog, route policy, other-app playback
 * debouncing, PCM resampling and a ring buffer. Many expectations pin down rule order: an input
 * that matches several rules must report the earlier one. Reordering checks inside the helpers
 * therefore shows up here.
 */
package com.weldelix.zalrelin_cloud.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weldelix.zalrelin_cloud.music.PcmRingBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/** The rules the RTC audio jobs rest on. */
public class RtcRulesTest {
    /**
     * Passes "asked" as the reason and false as the last flag, then flattens the decision to
     * "engine:reason" so each case fits one assertion.
     */
    private static String decide(int requested, boolean watchdog, boolean hot, boolean saver, boolean preferHeadset,
            String route, boolean thermalFallback, boolean saverFallback, boolean slow) {
        GxNsFallback.Decision d = GxNsFallback.INSTANCE.decide(requested, "asked", watchdog, hot, saver, preferHeadset,
                route, thermalFallback, saverFallback, slow, false);
        return d.getEngine() + ":" + d.getReason();
    }

    @Test
    public void fallbackTakesTheFirstMatchingRule() {
        // Engine 0 is kept with the given reason even with every flag set.
        assertEquals("0:asked", decide(0, true, true, true, true, "bt-sco", true, true, true));
        // Order for engine 2 as traced here: headset_ns (preferHeadset on a bt-a2dp route), then
        // watchdog_frame, studio_slow, thermal and battery_saver. If none of them applies, the
        // request stands.
        assertEquals("0:headset_ns", decide(2, true, false, false, true, "bt-a2dp", true, true, false));
        // preferHeadset alone is not enough on a speaker route, so the watchdog decides.
        assertEquals("1:watchdog_frame", decide(2, true, true, false, true, "speaker", true, true, true));
        assertEquals("1:studio_slow", decide(2, false, true, true, false, "speaker", true, true, true));
        assertEquals("1:thermal", decide(2, false, true, true, false, "speaker", true, true, false));
        assertEquals("1:battery_saver", decide(2, false, true, true, false, "speaker", false, true, false));
        // hot and saver are still true here, but with both fallback flags off they no longer force
        // engine 1.
        assertEquals("2:asked", decide(2, false, true, true, false, "speaker", false, false, false));
        assertEquals("only engine 2 falls back", "1:asked", decide(1, true, true, true, false, "speaker", true, true, true));
    }

    @Test
    public void frameShapeReportsTheFirstFailure() {
        GxNsFrameShape shape = GxNsFrameShape.INSTANCE;
        // Only listed frame sizes map to a rate: 441 gives 44100, 500 gives null.
        assertEquals(Integer.valueOf(44100), shape.rateOf(441));
        assertNull(shape.rateOf(500));
        // 100 frames would also fail the rate check, yet the direct-buffer failure comes first.
        assertEquals("buffer_not_direct", shape.reject(100, 0, false, 2));
        assertEquals("channels_2", shape.reject(480, 1920, true, 2));
        // 500 frames is reported as rate_50000, i.e. frames times 100.
        assertEquals("rate_50000", shape.reject(500, 2000, true, 1));
        // For 480 mono frames a capacity of 1920 passes (line below) and 3840 does not.
        assertEquals("layout_cap3840_frames480", shape.reject(480, 3840, true, 1));
        assertNull(shape.reject(480, 1920, true, 1));
    }

    @Test
    public void watchdogTripsOnceOnConsecutiveSlowFramesUntilRearmed() {
        // Threshold 1000, streak 3: frames of 2000 count as slow, 1000 does not. Trace: slow,
        // slow, fast (streak reset), then three slow frames make only the third return true.
        // Further slow frames return false while getTripped stays true.
        GxNsWatchdog dog = new GxNsWatchdog(1000, 3);
        assertFalse(dog.onFrame(2000));
        assertFalse(dog.onFrame(2000));
        assertFalse("a fast frame restarts the streak", dog.onFrame(1000));
        assertFalse(dog.onFrame(2000));
        assertFalse(dog.onFrame(2000));
        assertTrue(dog.onFrame(2000));
        assertFalse(dog.onFrame(2000));
        assertTrue(dog.getTripped());
        dog.rearm();
        assertFalse(dog.getTripped());
        // After rearm a single slow frame is not enough; a new full streak is needed.
        assertFalse(dog.onFrame(2000));
    }

    @Test
    public void routePolicyRules() {
        AudioRoutePolicy p = AudioRoutePolicy.INSTANCE;
        // speakerOff counts as applied on earpiece only when routing was handled; "unknown" never
        // counts, and a null request always counts.
        assertTrue(p.selectionApplied("speakerOff", "earpiece", true));
        assertFalse(p.selectionApplied("speakerOff", "earpiece", false));
        assertFalse(p.selectionApplied("speakerOff", "unknown", true));
        assertTrue(p.selectionApplied("usb", "wiredHeadset", true));
        assertFalse(p.selectionApplied("usb", "wiredHeadset", false));
        assertTrue(p.selectionApplied(null, "speaker", false));
        // A current of "unknown" is kept. A current not in the list gives "speaker" here, and an
        // empty list gives "unknown" rather than the fallback.
        assertEquals("unknown", p.consistentCurrent("unknown", Arrays.asList("speaker"), "earpiece"));
        assertEquals("speaker", p.consistentCurrent("usb", Arrays.asList("speaker", "bluetooth"), "earpiece"));
        assertEquals("unknown", p.consistentCurrent("usb", Collections.<String>emptyList(), "earpiece"));
        // A last argument of 2 is returned over the 3 computed from all-true flags; a false second
        // flag gives 0.
        assertEquals(3, p.chatroomMode(true, true, true, 0));
        assertEquals(2, p.chatroomMode(true, true, true, 2));
        assertEquals(0, p.chatroomMode(true, false, true, 0));
        // With only 7 alongside 3 the result is wiredHeadset; adding 8 gives bluetooth; no types
        // at all gives speaker.
        assertEquals("SCO alone is no media route", "wiredHeadset", p.mediaRouteOf(Arrays.asList(7, 3)));
        assertEquals("bluetooth", p.mediaRouteOf(Arrays.asList(3, 8)));
        assertEquals("speaker", p.mediaRouteOf(Collections.<Integer>emptyList()));
        assertEquals("gain", p.focusName(3));
        assertFalse(p.isPhoneCallMode(3));
    }

    @Test
    public void otherAppPolicyDebouncesAndCountsForeignPlayers() {
        // On delay 1000, off delay 2000, as the trace shows: true from 600 is reported at 1600.
        // False from 1700 keeps reporting true through 3699 and flips at 3700.
        OtherAppAudioPolicy.Debouncer d = new OtherAppAudioPolicy.Debouncer(1000, 2000);
        assertFalse(d.update(true, 0));
        assertEquals(Long.valueOf(1000), d.nextCheckAt());
        assertFalse("returning to the stable state drops the pending change", d.update(false, 500));
        assertNull(d.nextCheckAt());
        assertFalse(d.update(true, 600));
        assertFalse(d.update(true, 1599));
        assertTrue(d.update(true, 1600));
        assertTrue(d.update(false, 1700));
        assertTrue(d.update(false, 3699));
        assertFalse(d.update(false, 3700));

        // The first two arguments are shared by media, offSpeaker and the own entry; only the
        // third differs.
        OtherAppAudioPolicy.Player media = new OtherAppAudioPolicy.Player(1, 2, true);
        OtherAppAudioPolicy.Player offSpeaker = new OtherAppAudioPolicy.Player(1, 2, false);
        OtherAppAudioPolicy.Player call = new OtherAppAudioPolicy.Player(2, 1, null);
        List<OtherAppAudioPolicy.Player> own = Collections.singletonList(new OtherAppAudioPolicy.Player(1, 2, null));
        // Two identical media players with one matching own entry count as 1.
        assertEquals(1, OtherAppAudioPolicy.INSTANCE.foreignPlayers(Arrays.asList(media, media), own));
        // A false third value and the call player both count as 0 even without own players.
        assertEquals(0, OtherAppAudioPolicy.INSTANCE.foreignPlayers(Arrays.asList(offSpeaker, call), Collections.emptyList()));
        // Unknown action text parses to NONE instead of failing.
        assertSame(OtherAppAudioPolicy.Action.NONE, OtherAppAudioPolicy.Action.Companion.parse("other"));
    }

    @Test
    public void resamplerInterpolatesUpAndAveragesDown() {
        AudioResampler r = AudioResampler.INSTANCE;
        short[] same = {1, 2};
        // Equal rates return the same array instance, not a copy.
        assertSame(same, r.resample(same, 2, 48000, 48000, 1).getSamples());
        // Doubling 8000 to 16000 gives 4 frames, and the last is extended along the slope: 0, 50,
        // 100, 150.
        AudioResampler.ResampleResult up = r.resample(new short[]{0, 100}, 2, 8000, 16000, 1);
        assertEquals(4, up.getFrameCount());
        assertArrayEquals(new short[]{0, 50, 100, 150}, up.getSamples());
        // Halving stereo averages frame pairs per channel with truncation: left (0+3)/2=1 and
        // (6+9)/2=7; right (10+30)/2=20 and (60+90)/2=75.
        AudioResampler.ResampleResult down = r.resample(new short[]{0, 10, 3, 30, 6, 60, 9, 90}, 4, 48000, 24000, 2);
        assertArrayEquals(new short[]{1, 20, 7, 75}, down.getSamples());
        // 441 frames at 44100 become 441*48000/44100 = 480 frames.
        assertEquals(480, r.resample(new short[441], 441, 44100, 48000, 1).getFrameCount());
    }

    @Test
    public void ringBufferWrapsReadsWithoutBlockingAndClosesWriters() throws Exception {
        // Capacity 4. After writing 3 and reading 2, writing 3 more wraps around. A read asking
        // for 8 returns just the 4 held (3, 4, 5, 6), and a read from an empty buffer returns 0 at
        // once.
        PcmRingBuffer ring = new PcmRingBuffer(4);
        ring.write(new short[]{1, 2, 3}, 0, 3);
        short[] out = new short[4];
        assertEquals(2, ring.read(out, 2));
        ring.write(new short[]{4, 5, 6}, 0, 3);
        assertEquals(4, ring.read(out, 8));
        assertArrayEquals(new short[]{3, 4, 5, 6}, out);
        assertEquals(0, ring.read(out, 1));
        // Fills the buffer so the next one-sample write has no room.
        ring.write(new short[]{1, 2, 3, 4}, 0, 4);
        Thread writer = new Thread(() -> ring.write(new short[]{9}, 0, 1));
        writer.start();
        writer.join(300);
        assertTrue("a full buffer blocks the writer", writer.isAlive());
        // close releases the blocked writer; the 4 buffered samples stay readable.
        ring.close();
        writer.join(1000);
        assertFalse(writer.isAlive());
        assertEquals(4, ring.available());
    }
}
