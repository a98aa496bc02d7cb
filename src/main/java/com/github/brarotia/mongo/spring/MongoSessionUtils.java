/*
 * Static helpers that find or open the MongoSession for a factory, tied into Spring's thread-bound
 * transaction synchronization. getMongoSession first looks for a MongoSessionHolder bound under
 * the factory key. A holder that is synchronized with a transaction yields its session, after a
 * check that the executor type matches. With no holder, the factory opens a new session. If an
 * actual transaction is active, that session is wrapped in a holder, bound under the factory key,
 * and registered for synchronization, so Spring unbinds the holder when the transaction completes.
 */
package com.github.brarotia.mongo.spring;

import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.MongoSession;
import com.github.brarotia.mongo.session.MongoSessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.transaction.support.ResourceHolderSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;

public final class MongoSessionUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoSessionUtils.class);


    /**
     * Private constructor; the class is used only through its static methods.
     */
    private MongoSessionUtils() {
    }

    public static MongoSession getMongoSession(MongoSessionFactory mongoSessionFactory) {
        // Uses the configuration's default executor type and no translator, so any holder
        // registered from this path carries a null translator.
        final ExecutorType executorType = mongoSessionFactory.getConfiguration().getDefaultExecutorType();
        return getMongoSession(mongoSessionFactory, executorType,null );
    }

    public static MongoSession getMongoSession(MongoSessionFactory mongoSessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator) {

        Assert.notNull(mongoSessionFactory, "no mongoSessionFactory specified");
        Assert.notNull(executorType, "no executorType specified");

        // The factory instance itself is the lookup key, and the binding belongs to the current
        // thread.
        MongoSessionHolder holder = (MongoSessionHolder) TransactionSynchronizationManager.getResource(mongoSessionFactory);

        MongoSession session = sessionHolder(executorType, holder);
        // Whenever a holder is bound, the result of sessionHolder is returned and no new session
        // is opened.
        if (holder != null) {
            return session;
        }
        LOGGER.debug("Creating a new MongoSession");
        session = mongoSessionFactory.getMongoSession(executorType);

        registerSessionHolder(mongoSessionFactory, executorType, exceptionTranslator, session);

        return session;
    }

    private static void registerSessionHolder(MongoSessionFactory mongoSessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator, MongoSession session) {
        // Outside an actual transaction the session is not bound, so the next lookup on this
        // thread opens a new one.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            LOGGER.debug("Registering transaction synchronization for mongoSession [{}]", session);
            MongoSessionHolder holder = new MongoSessionHolder(session,executorType,exceptionTranslator);
            TransactionSynchronizationManager.bindResource(mongoSessionFactory, holder);
            TransactionSynchronizationManager.registerSynchronization(new MongoSessionSynchronization(holder, mongoSessionFactory));
            // Marking the holder as synchronized is what lets sessionHolder reuse it later;
            // requested counts this first use.
            holder.setSynchronizedWithTransaction(true);
            holder.requested();
        } else {
            LOGGER.debug("MongoSession [{}] was not register for synchronization because there is no transaction", session);
        }
    }

    private static MongoSession sessionHolder(ExecutorType executorType, MongoSessionHolder holder) {
        MongoSession session = null;
        if (holder != null && holder.isSynchronizedWithTransaction()) {
            // Compared by identity. For example, if a transaction bound a holder for one executor
            // type and a later call inside it asks for a different type, this throws instead of
            // running on the bound session with the wrong type.
            if (holder.getExecutorType() != executorType) {
                throw new TransientDataAccessResourceException("Cannot change the ExecutorType when there is an existing transaction");
            }
            LOGGER.debug("Fetched MongoSession [{}] from current transaction", holder.getMongoSession());
            // Each reuse inside the transaction is counted on the holder.
            holder.requested();
            session = holder.getMongoSession();
        }
        return session;
    }

    /**
     * Transaction synchronization for a session holder bound to the current transaction.
     */
    private static final class MongoSessionSynchronization extends ResourceHolderSynchronization<MongoSessionHolder, MongoSessionFactory> {

        /**
         * The resource key is the same factory used in bindResource, so the base synchronization
         * unbinds the matching entry on completion.
         */
        public MongoSessionSynchronization(MongoSessionHolder resourceHolder, MongoSessionFactory resourceKey) {
            super(resourceHolder, resourceKey);
        }

    }

}
