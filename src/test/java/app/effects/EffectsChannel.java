package app.effects;

import static org.junit.Assert.assertEquals;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import app.render.EglWorker;
import app.render.FrameRenderer;
import example.Example;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shared by the effects tests: calls on "zalrelin_effects", and what a started engine has that this machine cannot make. */
public final class EffectsChannel {
    private EffectsChannel() {
    }

    /** [method] with the arguments given as key, value, key, value…; the reply envelope. */
    public static Object[] call(Example example, String method, Object... keyValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        return (Object[]) example.call("zalrelin_effects", method, args)[0];
    }

    /** The value of a successful reply. */
    public static Object value(Example example, String method, Object... keyValues) {
        Object[] reply = call(example, method, keyValues);
        assertEquals(method + " " + Arrays.asList(reply), 1, reply.length);
        return reply[0];
    }

    /** EGL14's "no display / context / surface" handles, which its native class init sets on a device. */
    public static void setEglNoHandles() throws Exception {
        EGL14.EGL_NO_DISPLAY = handle(EGLDisplay.class);
        EGL14.EGL_NO_CONTEXT = handle(EGLContext.class);
        EGL14.EGL_NO_SURFACE = handle(EGLSurface.class);
    }

    private static <T> T handle(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        return constructor.newInstance(0L);
    }

    /** A session of [example]'s effects plug-in, built as EngineStarter builds it; its render thread is not started. */
    public static Session startedSession(Example example) {
        List<FaceEffectsPlugin> plugins = EffectsRegistry.INSTANCE.getList();
        FaceEffectsPlugin plugin = plugins.get(plugins.size() - 1);
        FrameRenderer renderer = new FrameRenderer(example.activity);
        EglWorker worker = new EglWorker(renderer, EGL14.eglGetCurrentContext());
        worker.setHandler(new Handler(Looper.getMainLooper()));
        Session session = new Session(plugin, renderer, worker, new FaceExposureController(example.activity, renderer, worker),
                example.activity.getFlutterEngine().getRenderer().createSurfaceProducer());
        plugin.setSession(session);
        return session;
    }
}
