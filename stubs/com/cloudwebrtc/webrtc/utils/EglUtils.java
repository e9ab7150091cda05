// Stand-in for the flutter_webrtc plug-in (com.cloudwebrtc.webrtc.utils.EglUtils): the root EGL
// context shared with WebRTC, taken once from the EGL context current on the first caller's
// thread; null where there is none.
package com.cloudwebrtc.webrtc.utils;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import org.webrtc.EglBase;
import org.webrtc.EglBase14;

public class EglUtils {
    private static EglBase.Context rootEglBaseContext;

    public static synchronized EglBase.Context getRootEglBaseContext() {
        if (rootEglBaseContext == null) {
            EGLContext current = EGL14.eglGetCurrentContext();
            if (current != null && !current.equals(EGL14.EGL_NO_CONTEXT)) rootEglBaseContext = new EglBase14.Context(current);
        }
        return rootEglBaseContext;
    }
}
