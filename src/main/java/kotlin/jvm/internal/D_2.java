/*
 * Chooses a reflection factory once, during class initialization: the full implementation if that
 * class loads and instantiates, otherwise a new E_2. Method a reads that shared factory, which
 * forces this initialization, then wraps the class in a new e_2.
 */
package kotlin.jvm.internal;

public class D_2 {
    public static final E_2 a;

    static {
        E_2 reflectionFactory = null;
        try {
            reflectionFactory = (E_2) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | IllegalAccessException | InstantiationException unused) {
            // Full reflection is optional; the basic factory is used instead.
        }
        if (reflectionFactory == null) {
            reflectionFactory = new E_2();
        }
        a = reflectionFactory;
    }

    public static e_2 a(Class cls) {
        a.getClass();
        return new e_2(cls);
    }
}
