/*
 * Holds a process-wide volatile FaceLandmarkUtils reference, which is null until set, along with a
 * singleton instance.
 */
package app.render;

import app.effects.pack.FaceLandmarkUtils;

public final class ConfigHolder {
    public static volatile FaceLandmarkUtils provider;
    public static final ConfigHolder INSTANCE = new ConfigHolder();
}
