package com.github.brarotia.mongo.executor;

import com.github.brarotia.mongo.core.MongoDaoStatement;

import java.util.List;
import java.util.function.Function;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;

/**
 * Runs a statement with its parameter against MongoDB. Sessions call it; plugins wrap it.
 */
public interface Executor {

    /**
     * Leaves each found document as it is.
     */
    Function DEFAULT_CONVERTER = Function.identity();

    /**
     * The documents that the statement finds, paged by the pageable when there is one, each
     * mapped by the converter.
     */
    <T, R> List<R> find(MongoDaoStatement ms, Object parameter, Pageable pageable, Function<T, R> converter);

    long count(MongoDaoStatement ms, Object parameter);

    boolean exists(MongoDaoStatement ms, Object parameter);

    <T> T save(MongoDaoStatement ms, T objectToSave);

    Object insert(MongoDaoStatement ms, Object objectToSave);

    Object remove(MongoDaoStatement ms, Object parameter);

    /**
     * Updates the first match, every match or upserts, as the statement's operation type says.
     */
    Object update(MongoDaoStatement ms, Object parameter);

    <O> AggregationResults<O> aggregate(MongoDaoStatement ms, Object parameter);
}
