/*
 * Keeps one MongoDaoProxyFactory per registered DAO interface and hands out proxies from it.
 * addMongoDao stores the factory and parses the interface's annotations through
 * MongoDaoAnnotationBuilder into the shared Configuration. getMongoDao then finds the factory and
 * builds a fresh proxy for the given session on every call, wrapping failures in
 * RegistryException.
 */
package com.github.brarotia.mongo.core.proxy;

import com.github.brarotia.mongo.builder.annotation.MongoDaoAnnotationBuilder;
import com.github.brarotia.mongo.exception.RegistryException;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.MongoSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongoDaoRegistry {
    private final Configuration configuration;
    private final Map<Class<?>, MongoDaoProxyFactory<?>> knownDaos  = new ConcurrentHashMap<>();

    public MongoDaoRegistry(Configuration configuration) {
        this.configuration = configuration;
    }

    @SuppressWarnings("unchecked")
    public <T> T getMongoDao(Class<T> type, MongoSession mongoSession) {
        // An unregistered type has no factory here and is reported instead of being registered on
        // demand.
        final MongoDaoProxyFactory<T> mongoDaoProxyFactory = (MongoDaoProxyFactory<T>) knownDaos.get(type);
        if (mongoDaoProxyFactory == null) {
            throw new RegistryException("Type " + type + " is not known to the MongoDaoRegistry.");
        }
        try {
            return mongoDaoProxyFactory.newInstance(mongoSession);
        } catch (Exception e) {
            throw new RegistryException("Error getting MongoDao instance. Cause: " + e, e);
        }
    }

    public <T> boolean hasMongoDao(Class<T> type) {
        return knownDaos.containsKey(type);
    }

    public <T> void addMongoDao(Class<T> type) {
        // Types that are not interfaces are ignored without any error.
        if (type.isInterface()) {
            if (hasMongoDao(type)) {
                throw new RegistryException("Type " + type + " is already known to the MongoDaoRegistry.");
            }
            boolean loadCompleted = false;
            try {
                // The factory is stored before parsing, and the finally block removes it if parse
                // throws, so a failed registration leaves the type unregistered and it can be
                // added again.
                knownDaos.put(type, new MongoDaoProxyFactory<T>(type));
                MongoDaoAnnotationBuilder builder = new MongoDaoAnnotationBuilder(configuration, type);
                builder.parse();
                loadCompleted = true;
            } finally {
                if (!loadCompleted) {
                    knownDaos.remove(type);
                }
            }
        }
    }

    public Map<Class<?>, MongoDaoProxyFactory<?>> getKnownDaos() {
        return knownDaos;
    }
}
