/*
 * Plays the Dart side of MainActivity's Flutter engine under Robolectric. The constructor starts
 * the activity and installs a handler on the DartExecutor that prints each message the app sends
 * toward Dart and answers it with null. call, listen and view act from the Dart side and print
 * their outcome; send and idleUntil pump the main looper until a reply lands or timeoutMs of
 * wall-clock time passes. play reads a JSON script and dispatches each step to those methods,
 * converting JSON arguments with value(). describe and show render envelopes and values as the
 * text that tests compare.
 */
package example;

import android.app.Application;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import com.mivono.user.gc_streaming.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The Dart side, and no more: starts MainActivity, plays a script of channel calls, platform views
 * and event-channel listens, and prints each reply and everything the app sends to Dart.
 */
public final class Example {
    public final MainActivity activity;
    private final DartExecutor dart;
    private final PrintStream out;
    /**
     * Public and mutable; play() may replace it from a script, and every later wait uses it.
     */
    public long timeoutMs = 10_000;

    public Example(PrintStream out) {
        this.out = out;
        // Robolectric's setup() drives the activity through create, start and resume, so the
        // engine is ready for the next line.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartSide((channel, message, reply) -> {
            if (message instanceof MethodCall) {
                MethodCall call = (MethodCall) message;
                // Method calls print as name plus arguments; other messages print through describe
                // as envelopes.
                out.println("app -> dart " + channel + ": " + call.method + " " + show(call.arguments));
            } else {
                out.println("app -> dart " + channel + ": " + describe(message));
            }
            reply.reply(null);
        });
    }

    /** Calls a method on a channel and waits for its reply envelope; prints and returns it. */
    public Object[] call(String channel, String method, Object args) {
        Object[] reply = send(channel, new MethodCall(method, args));
        // On timeout this prints "no reply within N ms" and returns the empty TIMEOUT array, so
        // reading [0] from it throws ArrayIndexOutOfBoundsException.
        out.println("reply " + channel + "." + method + ": " + (reply == TIMEOUT ? "no reply within " + timeoutMs + " ms" : describe(reply[0])));
        return reply;
    }

    /**
     * Matched by identity in call(); every real reply is a fresh one-element array, so the two
     * cannot be confused.
     */
    private static final Object[] TIMEOUT = new Object[0];

    private Object[] send(String channel, Object message) {
        Object[][] box = new Object[1][];
        // Wrapping the envelope in a one-element array marks a reply as arrived even when the
        // envelope itself is null, as for an unhandled method.
        dart.sendFromDart(channel, message, r -> box[0] = new Object[]{r});
        idleUntil(() -> box[0] != null);
        return box[0] == null ? TIMEOUT : box[0];
    }

    public void idleUntil(java.util.function.BooleanSupplier done) {
        // The looper is idled at least once before each check, so queued work runs even when the
        // condition already holds. Timeout and interrupt both return silently, so callers must
        // check the condition themselves.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Pumps for ms of wall-clock time, but never beyond timeoutMs: with timeoutMs 10000,
        // idleFor(20000) returns after about 10 s.
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    public void listen(String channel, Object args) {
        // Subscribes with a "listen" method call and prints the reply envelope.
        out.println("listen " + channel + ": " + describe(send(channel, new MethodCall("listen", args))[0]));
    }

    public PlatformView view(String type, int id, Object params) {
        // Goes through the engine's registry, so whichever factory MainActivity registered for the
        // type builds the view.
        PlatformView view = activity.getFlutterEngine().getPlatformViewRegistry().create(activity, type, id, params);
        out.println("view " + type + " #" + id + ": " + view.getView().getClass().getSimpleName());
        return view;
    }

    /** Plays a script: {"timeoutMs": n, "steps": [...]}; see the README for the steps. */
    public void play(File script) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
        // A missing "timeoutMs" keeps the current value; a missing "steps" runs nothing but still
        // settles.
        timeoutMs = json.optLong("timeoutMs", timeoutMs);
        JSONArray steps = json.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            // Arguments are converted for every step, even ones that ignore them; "$bytes" paths
            // resolve against the script's directory.
            Object args = value(step.opt("args"), script.getParentFile());
            // The first key present decides the step, in this order: grant, wait, listen, view.
            // Any other step needs channel and method or getString throws JSONException; for
            // example {"wait": 500} idles 500 ms.
            if (step.has("grant")) {
                Application app = RuntimeEnvironment.getApplication();
                for (Object p : (List<?>) value(step.get("grant"), null)) {
                    Shadows.shadowOf(app).grantPermissions((String) p);
                }
            } else if (step.has("wait")) {
                idleFor(step.getLong("wait"));
            } else if (step.has("listen")) {
                listen(step.getString("listen"), args);
            } else if (step.has("view")) {
                // A missing id becomes 0 through optInt.
                view(step.getString("view"), step.optInt("id"), value(step.opt("params"), script.getParentFile()));
            } else {
                call(step.getString("channel"), step.getString("method"), args);
            }
        }
        // Lets work posted after the last step run for "settleMs", 0 when absent.
        idleFor(json.optLong("settleMs", 0));
    }

    /** JSON to what the standard codec gives Dart's values; {"$bytes": file} reads a file's bytes. */
    static Object value(Object json, File dir) throws Exception {
        // Both Java null and JSONObject.NULL become null.
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            // Only an object whose single key is "$bytes" becomes a byte array; any other object
            // becomes a LinkedHashMap in the order keys() yields.
            if (o.length() == 1 && o.has("$bytes")) return Files.readAllBytes(new File(dir, o.getString("$bytes")).toPath());
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, value(o.get(k), dir));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(value(a.get(i), dir));
            return list;
        }
        // Strings, numbers and booleans pass through as org.json parsed them.
        return json;
    }

    /** An envelope as text: success, error or not implemented. */
    public static String describe(Object envelope) {
        // Null means no handler answered; one element means success; otherwise code, message and
        // optional details. For example {"INVALID_ARGUMENT", "Asset is null", null} gives "error
        // INVALID_ARGUMENT: Asset is null".
        if (envelope == null) return "not implemented";
        Object[] parts = (Object[]) envelope;
        if (parts.length == 1) return "success " + show(parts[0]);
        return "error " + parts[0] + ": " + parts[1] + (parts[2] == null ? "" : " " + show(parts[2]));
    }

    public static String show(Object v) {
        // Byte arrays show only their length, so file contents stay out of the output; other
        // object arrays fall through to String.valueOf.
        if (v instanceof byte[]) return "bytes[" + ((byte[]) v).length + "]";
        if (v instanceof float[]) return Arrays.toString((float[]) v);
        if (v instanceof double[]) return Arrays.toString((double[]) v);
        if (v instanceof int[]) return Arrays.toString((int[]) v);
        if (v instanceof long[]) return Arrays.toString((long[]) v);
        // Quotes set the text "null" apart from a null value.
        if (v instanceof String) return "\"" + v + "\"";
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // A length above 1 means something follows the brace, so every entry but the first
                // gets a separator.
                if (b.length() > 1) b.append(", ");
                b.append(e.getKey()).append(": ").append(show(e.getValue()));
            }
            return b.append("}").toString();
        }
        if (v instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : (List<?>) v) {
                if (b.length() > 1) b.append(", ");
                b.append(show(o));
            }
            return b.append("]").toString();
        }
        return String.valueOf(v);
    }
}
