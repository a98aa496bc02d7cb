package com.github.brarotia.mongo.session;

import com.mongodb.client.MongoDatabase;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;

/**
 * Runs the statement with the given id with a parameter; DAO proxies call it through their
 * operation type's handler.
 */
public interface MongoSession {

    MongoDatabase getDb();

    Configuration getConfiguration();

    <T> T save(String statement, T objectToSave);

    Object insert(String statement, Object objectToSave);

    Object remove(String statement, Object parameter);

    <T> T findOne(String statement, Object parameter);

    <T> List<T> find(String statement, Object parameter);

    <T> List<T> find(String statement, Object parameter, Pageable pageable);

    <T, R> List<R> find(String statement, Object parameter, Function<T, R> converter);

    <T, R> List<R> find(String statement, Object parameter, Pageable pageable, Function<T, R> converter);

    /**
     * The found documents keyed by the properties that mapKey names (by id without one).
     */
    <k, v> Map<k, v> findMap(String statement, Object parameter, String mapKey);

    <k, v> Map<k, v> findMap(String statement, Object parameter, String mapKey, Pageable pageable);

    long count(String statement, Object parameter);

    boolean exists(String statement, Object parameter);

    Object updateFirst(String statement, Object parameter);

    Object updateMulti(String statement, Object parameter);

    Object upsert(String statement, Object parameter);

    <O> AggregationResults<O> aggregate(String statement, Object parameter);

    <T> T getMongoDao(Class<T> type);
}
