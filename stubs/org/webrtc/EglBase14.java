// Stand-in for WebRTC (org.webrtc.EglBase14): an EGL14 context as the shared EGL context.
package org.webrtc;

import android.opengl.EGLContext;

public interface EglBase14 extends EglBase {
    class Context implements EglBase.Context {
        private final EGLContext egl14Context;

        public Context(EGLContext eglContext) { this.egl14Context = eglContext; }

        public EGLContext getRawContext() { return egl14Context; }

        @Override public long getNativeEglContext() { return egl14Context == null ? 0 : egl14Context.getNativeHandle(); }
    }
}
