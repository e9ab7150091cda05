/*
 * Forwards each call made on a dynamic proxy to the wrapped FeatureFlagHolderBoundaryInterface
 * object, matching the method by name and parameter types. ProxyFactory pairs such a handler with
 * a proxy of the requested interface. Equality and hashing delegate to the target, so a handler
 * equals another handler over an equal target, or the target itself.
 */
package compat.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.FeatureFlagHolderBoundaryInterface;

public final class FeatureFlagInvocationHandler implements InvocationHandler {
    public final FeatureFlagHolderBoundaryInterface mTarget;

    public FeatureFlagInvocationHandler(FeatureFlagHolderBoundaryInterface featureFlagHolderBoundaryInterface) {
        this.mTarget = featureFlagHolderBoundaryInterface;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof FeatureFlagInvocationHandler) {
            return this.mTarget.equals(((FeatureFlagInvocationHandler) obj).mTarget);
        }
        return this.mTarget.equals(obj);
    }

    @Override // java.lang.Object
    public int hashCode() {
        return this.mTarget.hashCode();
    }

    @Override // java.lang.reflect.InvocationHandler
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The interface is looked up again in the target's class loader before the call.
        ClassLoader classLoader = this.mTarget.getClass().getClassLoader();
        try {
            // getDeclaredMethod only finds methods declared directly on that class, which holds
            // here because the name comes from the method's own declaring interface;
            // initialize=true runs its static initializers on first use.
            Class<?> cls = Class.forName(method.getDeclaringClass().getName(), true, classLoader);
            Class<?>[] parameterTypes = method.getParameterTypes();
            return cls.getDeclaredMethod(method.getName(), parameterTypes).invoke(this.mTarget, args);
        } catch (InvocationTargetException e) {
            // Rethrows the target method's own exception, so proxy callers see it and not an
            // InvocationTargetException; other reflective failures become an unchecked
            // RuntimeException.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e2) {
            throw new RuntimeException("Reflection failed for method " + method, e2);
        }
    }
}
