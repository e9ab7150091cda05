/*
 * Supplies the current wall-clock time in epoch milliseconds as cache timestamps.
 */
package app.render

internal val WallClock: () -> Long = System::currentTimeMillis
