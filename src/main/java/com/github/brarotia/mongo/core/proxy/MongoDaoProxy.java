/*
 * Each proxy call goes to invoke. Object and default methods run directly, and any other Method is
 * looked up in the given cache map, where a MongoDaoMethod is built on first use and reused
 * afterwards.
 */
package com.github.brarotia.mongo.core.proxy;

import com.github.brarotia.mongo.session.MongoSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Invocation handler of a DAO proxy: Object's methods and default methods run as themselves, every
 * other method through its cached MongoDaoMethod.
 */
public class MongoDaoProxy<T> implements InvocationHandler {

    private final MongoSession mongoSession;
    private final Class<T> mongoDaoInterface;
    private final Map<Method, MongoDaoMethod> methodCache;

    public MongoDaoProxy(MongoSession mongoSession, Class<T> mongoDaoInterface, Map<Method, MongoDaoMethod> methodCache) {
        this.mongoSession = mongoSession;
        this.mongoDaoInterface = mongoDaoInterface;
        this.methodCache = methodCache;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            if (Object.class.equals(method.getDeclaringClass())) {
                // equals, hashCode and toString run on this handler and not on the proxy, so two
                // proxies compare by their handlers.
                return method.invoke(this, args);
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
        } catch (InvocationTargetException e) {
            // Reflection wraps what the target threw; unwrapping it lets the caller see the
            // original exception.
            throw e.getCause();
        }
        // Outside the try, so exceptions from executing the statement pass through unchanged.
        return cachedMongoDaoMethod(method).execute(mongoSession, args);
    }

    private MongoDaoMethod cachedMongoDaoMethod(Method method) {
        // computeIfAbsent creates the MongoDaoMethod only when this Method isn't in the map yet.
        return methodCache.computeIfAbsent(method, m -> new MongoDaoMethod(mongoDaoInterface, m, mongoSession));
    }
}
