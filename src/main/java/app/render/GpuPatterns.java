/*
 * Two shared patterns: ADRENO captures the first three-digit run after its prefix, skipping any
 * text between, and MALI captures two or three digits right after its prefix.
 */
package app.render;

import regex.RegexPattern;

public final class GpuPatterns {
    public static final GpuPatterns INSTANCE = new GpuPatterns();
    public static final RegexPattern ADRENO = new RegexPattern("adreno.*?(\\d{3})");
    public static final RegexPattern MALI = new RegexPattern("mali-g(\\d{2,3})");
}
