/*
 * Carries one intercepted call's target, method and arguments to Interceptor.intercept; Plugin
 * builds a new one for each call.
 */
package com.github.brarotia.mongo.plugin;

import java.lang.reflect.Method;

/**
 * An intercepted call: the wrapped target, the method and its arguments.
 */
public class Invocation {

    private final Object target;
    private final Method method;
    private final Object[] args;

    public Invocation(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Returns the array itself, so an interceptor that edits it changes what it later passes on.
     */
    public Object[] getArgs() {
        return args;
    }
}
