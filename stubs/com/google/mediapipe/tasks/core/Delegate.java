// Stand-in for MediaPipe Tasks (com.google.mediapipe.tasks.core.Delegate): where inference runs.
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU,
    GPU,
}
