package core;

import java.util.ArrayDeque;

/**
 * The latest samples of a per-interval figure, oldest first; the owner adds at the end and trims
 * from the front to the window it keeps (CaptureStats keeps the last 5 delivered-fps samples).
 */
public final class SampleWindow extends ArrayDeque<Integer> {
}
