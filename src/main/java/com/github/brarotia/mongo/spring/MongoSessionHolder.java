/*
 * Wraps one MongoSession with the executor type it was opened with and a
 * PersistenceExceptionTranslator, as a Spring ResourceHolderSupport, so Spring's transaction
 * synchronization can track it like any other resource. All three values are set once in the
 * constructor and afterwards are only read through the getters.
 */
package com.github.brarotia.mongo.spring;

import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.MongoSession;

import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.transaction.support.ResourceHolderSupport;

/**
 * The MongoSession bound to the current Spring transaction, with its executor type.
 */
public final class MongoSessionHolder extends ResourceHolderSupport {

    private final MongoSession mongoSession;
    private final ExecutorType executorType;
    private final PersistenceExceptionTranslator exceptionTranslator;

    /**
     * None of the arguments is checked for null; a holder built with nulls hands those nulls back
     * from its getters.
     */
    public MongoSessionHolder(MongoSession mongoSession, ExecutorType executorType,
                              PersistenceExceptionTranslator exceptionTranslator) {
        this.mongoSession = mongoSession;
        this.executorType = executorType;
        this.exceptionTranslator = exceptionTranslator;
    }

    public MongoSession getMongoSession() {
        return mongoSession;
    }

    public ExecutorType getExecutorType() {
        return executorType;
    }

    public PersistenceExceptionTranslator getPersistenceExceptionTranslator() {
        return exceptionTranslator;
    }
}
