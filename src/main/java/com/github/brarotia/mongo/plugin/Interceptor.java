package com.github.brarotia.mongo.plugin;

/**
 * A plugin: plugin wraps each new Executor, and the methods named by the class's @Intercepts
 * reach intercept.
 */
public interface Interceptor {

    Object intercept(Invocation invocation) throws Throwable;

    Object plugin(Object target);
}
