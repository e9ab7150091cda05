/*
 * Runtime cast checks for collection and function types. Method a casts to Map but rejects objects
 * marked read-only and not mutable. Method b accepts null or an object whose arity, as computed by
 * c, matches. Method d builds and throws the ClassCastException that a and b use on failure.
 */
package kotlin.jvm.internal;

import functions.FunctionMarker;
import lambdas.Action;
import lambdas.ActionHandler;
import lambdas.FourArgFunction;
import lambdas.PackInfo;
import lambdas.ThreeArgFunction;
import markers.MutableMapMarker;
import markers.ReadOnlyMarker;
import strings.MessageFormats;

import java.util.Map;

public class G_2 {
    public static Map a(Object obj) {
        if (!(obj instanceof ReadOnlyMarker) || (obj instanceof MutableMapMarker)) {
            try {
                return (Map) obj;
            } catch (ClassCastException e) {
                l.k(e, G_2.class.getName());
                throw e;
            }
        }
        d(obj, "kotlin.collections.MutableMap");
        // d always throws, so this statement is never reached; it only ends the method for the
        // compiler.
        throw null;
    }

    public static void b(int arity, Object obj) {
        if (obj != null && !c(arity, obj)) {
            d(obj, "kotlin.jvm.functions.Function" + arity);
            throw null;
        }
    }

    public static boolean c(int arity, Object obj) {
        // Arity comes from getArity for h_2 objects, otherwise from the first fixed-arity
        // interface matched, in order 0 to 4, else -1; obj must also be a FunctionMarker. For
        // example, an ActionHandler that is a FunctionMarker gives 1, so c(1, obj) is true.
        return obj instanceof FunctionMarker && (obj instanceof h_2 ? ((h_2) obj).getArity() : obj instanceof Action ? 0 : obj instanceof ActionHandler ? 1 : obj instanceof PackInfo ? 2 : obj instanceof ThreeArgFunction ? 3 : obj instanceof FourArgFunction ? 4 : -1) == arity;
    }

    public static void d(Object obj, String className) {
        String name;
        if (obj == null) {
            name = "null";
        } else {
            name = obj.getClass().getName();
        }
        String message = MessageFormats.concat(name, " cannot be cast to ", className);
        ClassCastException classCastException = new ClassCastException(message);
        l.k(classCastException, G_2.class.getName());
        throw classCastException;
    }
}
