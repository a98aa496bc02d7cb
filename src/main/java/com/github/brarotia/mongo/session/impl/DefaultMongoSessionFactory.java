/*
 * Hands out sessions built from one shared Configuration and MongoOperations; each call creates a
 * new DefaultMongoSession with a new executor, and nothing is cached or reused.
 */
package com.github.brarotia.mongo.session.impl;

import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.MongoSession;
import com.github.brarotia.mongo.session.MongoSessionFactory;

import org.springframework.data.mongodb.core.MongoOperations;

public class DefaultMongoSessionFactory implements MongoSessionFactory {
private final Configuration configuration;
private final MongoOperations mongoOperations;
    public DefaultMongoSessionFactory(Configuration configuration,MongoOperations mongoOperations) {
        this.configuration = configuration;
        this.mongoOperations = mongoOperations;
    }

    /**
     * With no type given, the configuration's default executor type is used, unlike the
     * two-argument DefaultMongoSession constructor, which always uses SIMPLE.
     */
    @Override
    public MongoSession getMongoSession() {
        return getMongoSession(this.configuration.getDefaultExecutorType());
    }

    @Override
    public MongoSession getMongoSession(ExecutorType executorType) {
        return new DefaultMongoSession(this.mongoOperations,
                this.configuration,configuration.newExecutor(this.mongoOperations, executorType));
    }

    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }
}
