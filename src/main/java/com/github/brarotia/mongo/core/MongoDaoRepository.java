/*
 * Keeps a thread-safe set of generic DAO interfaces. Types register one by one, and later checks
 * ask by class name.
 */
package com.github.brarotia.mongo.core;

import com.github.brarotia.mongo.common.Marker;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The generic DAO interfaces (Marker subtypes) that DAO interfaces extend; scanning leaves them out.
 */
public class MongoDaoRepository {

    private final Set<Class<?>> registeredMongoDaos = ConcurrentHashMap.newKeySet();
    private Properties properties;

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void registerMongoDao(Class<?> mongoDaoInterface) {
        // Types that aren't Marker subtypes are ignored without an error.
        if (Marker.class.isAssignableFrom(mongoDaoInterface)) {
            registeredMongoDaos.add(mongoDaoInterface);
        }
    }

    public boolean isRegisteredMongoDao(String className) {
        // A linear scan that compares class names, so a same-named class from another class loader
        // also matches.
        return registeredMongoDaos.stream().anyMatch(type -> type.getName().equals(className));
    }
}
