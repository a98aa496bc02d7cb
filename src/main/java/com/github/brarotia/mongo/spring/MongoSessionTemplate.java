/*
 * Implements MongoSession as a shareable front that opens no session of its own. Each data
 * operation is forwarded to a JDK dynamic proxy. For every call, the proxy's handler asks
 * MongoSessionUtils for the current session, using this template's factory, executor type and
 * translator, and then invokes the same method on that session. Inside an active Spring
 * transaction the lookup returns the session bound to that transaction; outside one, the factory
 * is asked for a session on each call. getConfiguration and getMongoDao bypass the proxy and read
 * the factory's configuration directly.
 */
package com.github.brarotia.mongo.spring;

import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.MongoSession;
import com.github.brarotia.mongo.session.MongoSessionFactory;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoExceptionTranslator;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.util.Assert;

public class MongoSessionTemplate implements MongoSession {

    private final MongoSessionFactory mongoSessionFactory;

    private ExecutorType executorType;

    private final MongoSession mongoSessionProxy;

    private final PersistenceExceptionTranslator exceptionTranslator;


    public MongoSessionTemplate(MongoSessionFactory mongoSessionFactory) {
        // The executor type is read from the factory here, so a null factory fails with a
        // NullPointerException before the three-argument constructor's assertion runs.
        this(mongoSessionFactory, mongoSessionFactory.getConfiguration().getDefaultExecutorType());
    }


    public MongoSessionTemplate(MongoSessionFactory mongoSessionFactory, ExecutorType executorType) {
        // MongoExceptionTranslator is the default that turns Mongo driver exceptions into Spring
        // DataAccessException types.
        this(mongoSessionFactory, executorType, new MongoExceptionTranslator());
    }

    public MongoSessionTemplate(MongoSessionFactory mongoSessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator) {
        Assert.notNull(mongoSessionFactory, "Property 'mongoSessionFactory' is required");
        Assert.notNull(executorType, "Property 'executorType' is required");

        this.mongoSessionFactory = mongoSessionFactory;
        this.executorType = executorType;
        // The translator is not asserted non-null; with a null translator, the handler rethrows
        // unwrapped causes without translating them.
        this.exceptionTranslator = exceptionTranslator;
        // The proxy implements only MongoSession, so every interface method, including getDb,
        // passes through MongoSessionIntercetor.invoke.
        this.mongoSessionProxy = (MongoSession) Proxy.newProxyInstance(MongoSessionFactory.class.getClassLoader(),
                new Class[]{MongoSession.class}, new MongoSessionIntercetor());
    }


    public MongoSessionFactory getMongoSessionFactory() {
        return mongoSessionFactory;
    }

    public ExecutorType getExecutorType() {
        return this.executorType;
    }

    public PersistenceExceptionTranslator getExceptionTranslator() {
        return this.exceptionTranslator;
    }

    @Override
    public MongoDatabase getDb() {
        // Like every data method below, this delegates to the proxy, so the session actually used
        // is resolved again on each call.
        return this.mongoSessionProxy.getDb();
    }

    @Override
    public Configuration getConfiguration() {
        // Goes straight to the factory, so no session lookup or transaction binding happens.
        return this.mongoSessionFactory.getConfiguration();
    }

    @Override
    public <T> T save(String statement, T objectToSave) {
        return this.mongoSessionProxy.save(statement, objectToSave);
    }

    @Override
    public Object insert(String statement, Object objectToSave) {
        return this.mongoSessionProxy.insert(statement, objectToSave);
    }

    @Override
    public Object remove(String statement, Object parameter) {
        return this.mongoSessionProxy.remove(statement, parameter);
    }

    @Override
    public <T> T findOne(String statement, Object parameter) {
        return this.mongoSessionProxy.findOne(statement, parameter);
    }

    @Override
    public <T> List<T> find(String statement, Object parameter) {
        return this.mongoSessionProxy.find(statement, parameter);
    }

    @Override
    public <T> List<T> find(String statement, Object parameter, Pageable pageable) {
        return this.mongoSessionProxy.find(statement, parameter, pageable);
    }

    @Override
    public <T,R> List<R> find(String statement, Object parameter, Function<T, R> converter) {
        return this.mongoSessionProxy.find(statement, parameter, converter);
    }

    @Override
    public <T,R> List<R> find(String statement, Object parameter, Pageable pageable, Function<T, R> converter) {
        return this.mongoSessionProxy.find(statement, parameter, pageable, converter);
    }

    @Override
    public <k, v> Map<k, v> findMap(String statement, Object parameter, String mapKey) {
        return this.mongoSessionProxy.findMap(statement, parameter, mapKey);
    }

    @Override
    public <k, v> Map<k, v> findMap(String statement, Object parameter, String mapKey, Pageable pageable) {
        return this.mongoSessionProxy.findMap(statement, parameter, mapKey, pageable);
    }

    @Override
    public long count(String statement, Object parameter) {
        return this.mongoSessionProxy.count(statement, parameter);
    }

    @Override
    public boolean exists(String statement, Object parameter) {
        return this.mongoSessionProxy.exists(statement, parameter);
    }

    @Override
    public Object updateFirst(String statement, Object parameter) {
        return this.mongoSessionProxy.updateFirst(statement, parameter);
    }

    @Override
    public Object updateMulti(String statement, Object parameter) {
        return this.mongoSessionProxy.updateMulti(statement, parameter);
    }

    @Override
    public Object upsert(String statement, Object parameter) {
        return this.mongoSessionProxy.upsert(statement, parameter);
    }

    @Override
    public <O> AggregationResults<O> aggregate(String statement, Object parameter) {
        return this.mongoSessionProxy.aggregate(statement, parameter);
    }

    @Override
    public <T> T getMongoDao(Class<T> type) {
        // Passes this template rather than a concrete session, so calls made through the returned
        // dao also go through the proxy and the per-call transaction lookup.
        return getConfiguration().getMongoDao(type, this);
    }

    /**
     * A non-static inner class so that invoke can read the outer template's factory, executor type
     * and translator.
     */
    private class MongoSessionIntercetor implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The session is resolved for each invocation and never cached in the template, which
            // lets one template serve different transactions.
            final MongoSession mongoSession = MongoSessionUtils.getMongoSession(mongoSessionFactory, executorType, exceptionTranslator);
            try {
                // Reflection wraps anything the target throws in an InvocationTargetException; the
                // catch below strips that wrapper.
                return method.invoke(mongoSession, args);
            } catch (Throwable t) {
                // getMostSpecificCause returns the deepest cause, or t itself when there is none.
                // For example, an InvocationTargetException wrapping a RuntimeException that has
                // no cause yields that RuntimeException.
                Throwable unwrapped = NestedExceptionUtils.getMostSpecificCause(t);
                // Only RuntimeExceptions are offered to the translator. A checked cause that the
                // MongoSession method does not declare reaches the caller wrapped in
                // UndeclaredThrowableException by the proxy.
                if (exceptionTranslator != null && unwrapped instanceof RuntimeException) {
                    DataAccessException translated = exceptionTranslator.translateExceptionIfPossible((RuntimeException) unwrapped);
                    // translateExceptionIfPossible returns null for exceptions it does not
                    // recognize; in that case the untranslated cause is thrown.
                    if (translated != null) {
                        unwrapped = translated;
                    }
                }
                throw unwrapped;
            }
        }
    }
}
