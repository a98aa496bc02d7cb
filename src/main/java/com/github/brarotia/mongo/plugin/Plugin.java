/*
 * Wraps a target in a JDK dynamic proxy so that calls to the methods named by an interceptor's
 * @Intercepts signatures reach Interceptor.intercept as an Invocation, while every other interface
 * method runs directly on the target. wrap resolves each signature whose type the target is an
 * instance of into a Method and collects the matching interfaces; invoke checks each call against
 * that method set.
 */
package com.github.brarotia.mongo.plugin;

import com.github.brarotia.mongo.annotation.Intercepts;
import com.github.brarotia.mongo.annotation.Signature;
import com.github.brarotia.mongo.exception.MongoDaoException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.springframework.util.ClassUtils;

/**
 * Proxy that hands the methods named by an interceptor's @Intercepts signatures to the interceptor
 * and runs all others on the target untouched.
 */
public class Plugin implements InvocationHandler {

    private final Object target;
    private final Interceptor interceptor;
    private final Set<Method> methods;

    private Plugin(Object target, Interceptor interceptor, Set<Method> methods) {
        this.target = target;
        this.interceptor = interceptor;
        this.methods = methods;
    }

    /**
     * The target itself when it implements none of the intercepted types.
     */
    public static Object wrap(Object target, Interceptor interceptor) {
        Intercepts intercepts = interceptor.getClass().getAnnotation(Intercepts.class);
        if (intercepts == null) {
            throw new MongoDaoException("No @Intercepts annotation was found in interceptor " + interceptor.getClass().getName());
        }
        Set<Method> methods = new HashSet<>();
        Set<Class<?>> interfaces = new HashSet<>();
        for (Signature signature : intercepts.value()) {
            // Signatures for types the target is not an instance of are skipped, so one
            // interceptor can name several types.
            if (signature.type().isInstance(target)) {
                try {
                    methods.add(signature.type().getMethod(signature.method(), signature.args()));
                } catch (NoSuchMethodException e) {
                    throw new MongoDaoException("Could not find method on " + signature.type() + " named " + signature.method(), e);
                }
                // Every interface of the target's class that is the signature type or a subtype of
                // it becomes a proxy interface, so the proxy can still be cast to it.
                for (Class<?> type : ClassUtils.getAllInterfacesForClassAsSet(target.getClass())) {
                    if (signature.type().isAssignableFrom(type)) {
                        interfaces.add(type);
                    }
                }
            }
        }
        // When no signature type matches, nothing is proxied and the caller gets the original
        // object back.
        if (interfaces.isEmpty()) {
            return target;
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
                new Plugin(target, interceptor, methods));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (methods.contains(method)) {
            return interceptor.intercept(new Invocation(target, method, args));
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps reflection's wrapper so the caller sees the target's own exception, as with
            // a direct call.
            throw e.getCause();
        }
    }
}
