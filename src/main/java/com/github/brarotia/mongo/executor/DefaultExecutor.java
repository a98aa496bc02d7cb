/*
 * Finds, counts, exists, removes and updates first get their Query from the statement with the
 * parameter, then call MongoOperations with the statement's entity class. Writes choose bulk or
 * direct calls through isBatch, and aggregate parses the statement's JSON pipeline into stages.
 * The thread-local type lets one call switch to batch without needing a second executor. Because
 * it is a ThreadLocal, it stays on the thread until someone clears it, and it would otherwise
 * reach that thread's next call.
 */
package com.github.brarotia.mongo.executor;

import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.mapping.AggregateInfo;
import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.Document;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationOptions;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Runs statements through MongoOperations. SIMPLE runs each call directly; BATCH runs inserts,
 * removes and updates as one BulkOperations in the statement's bulk mode and returns its
 * BulkWriteResult. Finds, counts, exists, save and aggregate run alike in both.
 */
public class DefaultExecutor implements Executor {

    /**
     * Executor type of the current call on this thread, set by the bulk handlers; it wins over the
     * executor's own type until it is cleared.
     */
    private static final ThreadLocal<ExecutorType> LOCAL_EXECUTOR_TYPE = new ThreadLocal<>();

    private final MongoOperations mongoOperations;
    /**
     * The executor's fixed type, used whenever no type is set for the current call.
     */
    private final ExecutorType executorType;

    public DefaultExecutor(MongoOperations mongoOperations, ExecutorType executorType) {
        this.mongoOperations = mongoOperations;
        this.executorType = executorType;
    }

    /**
     * Null clears the executor type of the current call.
     */
    public static void setLocalExecutorType(ExecutorType executorType) {
        // remove instead of set(null) drops the thread's entry entirely.
        if (executorType == null) {
            LOCAL_EXECUTOR_TYPE.remove();
        } else {
            LOCAL_EXECUTOR_TYPE.set(executorType);
        }
    }

    private boolean isBatch() {
        ExecutorType localType = LOCAL_EXECUTOR_TYPE.get();
        // The thread's type wins when present. For example, a SIMPLE executor with BATCH set
        // locally runs batch, and a BATCH executor with nothing set locally also runs batch.
        return (localType != null ? localType : executorType) == ExecutorType.BATCH;
    }

    @Override
    public <T, R> List<R> find(MongoDaoStatement ms, Object parameter, Pageable pageable, Function<T, R> converter) {
        Query query = ms.getQuery(parameter);
        // Without a pageable the query runs as the statement built it.
        if (pageable != null) {
            // a query that already has a limit was paged by the caller: only the sort is added
            if (query.getLimit() > 0) {
                query.with(pageable.getSort());
            } else {
                // Applies skip, limit and sort; for example, page 2 of size 10 skips 20 and limits
                // to 10.
                query.with(pageable);
            }
        }
        // Results are read as the statement's entity class, whatever the method's declared type.
        List<T> result = (List<T>) mongoOperations.find(query, ms.getEntityClass());
        // A null converter means the identity, so each document is returned unchanged.
        Function<T, R> mapper = converter != null ? converter : (Function<T, R>) DEFAULT_CONVERTER;
        return result.stream().map(mapper).collect(Collectors.toList());
    }

    @Override
    public long count(MongoDaoStatement ms, Object parameter) {
        return mongoOperations.count(ms.getQuery(parameter), ms.getEntityClass());
    }

    @Override
    public boolean exists(MongoDaoStatement ms, Object parameter) {
        return mongoOperations.exists(ms.getQuery(parameter), ms.getEntityClass());
    }

    @Override
    public <T> T save(MongoDaoStatement ms, T objectToSave) {
        return mongoOperations.save(objectToSave);
    }

    @Override
    public Object insert(MongoDaoStatement ms, Object objectToSave) {
        if (isBatch()) {
            BulkOperations operations = mongoOperations.bulkOps(ms.getBulkMode(), ms.getEntityClass());
            if (objectToSave instanceof Collection) {
                // A copy into an ArrayList, because BulkOperations takes a List while the
                // parameter may be any Collection.
                operations.insert(new ArrayList<>((Collection<?>) objectToSave));
            } else {
                operations.insert(objectToSave);
            }
            // In batch the return value is the BulkWriteResult, not the inserted objects.
            return operations.execute();
        }
        if (objectToSave instanceof Collection) {
            // A Collection is inserted in one call for the entity class; any other object is
            // inserted alone.
            return mongoOperations.insert((Collection<?>) objectToSave, ms.getEntityClass());
        }
        return mongoOperations.insert(objectToSave);
    }

    @Override
    public Object remove(MongoDaoStatement ms, Object parameter) {
        Query query = ms.getQuery(parameter);
        if (isBatch()) {
            // The query is built before the mode is chosen, so both paths remove the same matches.
            return mongoOperations.bulkOps(ms.getBulkMode(), ms.getEntityClass()).remove(query).execute();
        }
        return mongoOperations.remove(query, ms.getEntityClass());
    }

    @Override
    public Object update(MongoDaoStatement ms, Object parameter) {
        Query query = ms.getQuery(parameter);
        Update update = ms.getUpdate(parameter);
        OperationType type = ms.getOperationType();
        // multi and upsert cannot both be true, since each one tests a different operation type;
        // any other type updates only the first match.
        boolean multi = type == OperationType.UPDATEMULTI || type == OperationType.BULKUPDATEMULTI;
        boolean upsert = type == OperationType.UPSERT || type == OperationType.BULKUPSERT;
        if (isBatch()) {
            BulkOperations operations = mongoOperations.bulkOps(ms.getBulkMode(), ms.getEntityClass());
            // Upsert is checked before multi in both paths. For example, BULKUPSERT upserts and
            // UPDATEMULTI runs updateMulti.
            if (upsert) {
                operations.upsert(query, update);
            } else if (multi) {
                operations.updateMulti(query, update);
            } else {
                operations.updateOne(query, update);
            }
            return operations.execute();
        }
        if (upsert) {
            return mongoOperations.upsert(query, update, ms.getEntityClass());
        }
        if (multi) {
            return mongoOperations.updateMulti(query, update, ms.getEntityClass());
        }
        return mongoOperations.updateFirst(query, update, ms.getEntityClass());
    }

    /**
     * The bound command is the pipeline, a JSON array of stages.
     */
    @Override
    public <O> AggregationResults<O> aggregate(MongoDaoStatement ms, Object parameter) {
        String pipeline = ms.getBoundCommand(parameter).getCommand();
        List<AggregationOperation> operations = new ArrayList<>();
        // Document.parse needs a top-level object, so the JSON array is wrapped under a pipeline
        // key and read back as a list of stage documents.
        for (Document stage : Document.parse("{pipeline: " + pipeline + "}").getList("pipeline", Document.class)) {
            // Each stage is passed as parsed, with no field mapping from the aggregation context.
            operations.add(context -> stage);
        }
        if (operations.isEmpty()) {
            // an empty pipeline passes every document; Spring Data wants at least one stage
            operations.add(Aggregation.match(new Criteria()));
        }
        AggregateInfo info = ms.getAggregateInfo();
        Aggregation aggregation = Aggregation.newAggregation(operations);
        // Options are parsed only when the statement's options string has text; otherwise the
        // aggregation keeps its defaults.
        if (StringUtil.hasText(info.getOptions())) {
            aggregation = aggregation.withOptions(AggregationOptions.fromDocument(Document.parse(info.getOptions())));
        }
        // Reads from the input type's collection and maps each result to the output type, which
        // the annotations default to the entity class.
        return mongoOperations.aggregate(aggregation, info.getInputType(), (Class<O>) info.getOutputType());
    }
}
