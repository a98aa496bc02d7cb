/*
 * Creates JDK dynamic proxies for one DAO interface, each backed by a MongoDaoProxy bound to the
 * given session. The methodCache map is created once per factory and passed to every proxy it
 * makes, so all proxies of the interface share one cache of MongoDaoMethod objects.
 */
package com.github.brarotia.mongo.core.proxy;

import com.github.brarotia.mongo.session.MongoSession;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongoDaoProxyFactory<T> {

    private final Class<T> mongoDaoInterface;
    private final Map<Method, MongoDaoMethod> methodCache = new ConcurrentHashMap<>();

    public MongoDaoProxyFactory(Class<T> mongoDaoInterface) {
        this.mongoDaoInterface = mongoDaoInterface;
    }

    public Class<T> getMongoDaoInterface() {
        return mongoDaoInterface;
    }

    public Map<Method, MongoDaoMethod> getMethodCache() {
        return methodCache;
    }

    protected T newInstance(MongoDaoProxy<T> mongoDaoProxy) {
        // The proxy uses the interface's own class loader and implements only that one interface.
        return (T) Proxy.newProxyInstance(mongoDaoInterface.getClassLoader(), new Class[] { mongoDaoInterface },
                mongoDaoProxy);
    }

    protected T newInstance(MongoSession mongoSession) {
        final MongoDaoProxy<T> mongoDaoProxy = new MongoDaoProxy<T>(mongoSession, mongoDaoInterface, methodCache);
        return newInstance(mongoDaoProxy);
    }
}
