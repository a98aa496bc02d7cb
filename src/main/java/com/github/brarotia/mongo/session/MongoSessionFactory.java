package com.github.brarotia.mongo.session;

public interface MongoSessionFactory {

    /**
     * A session with the configuration's default executor type.
     */
    MongoSession getMongoSession();

    MongoSession getMongoSession(ExecutorType executorType);

    Configuration getConfiguration();
}
