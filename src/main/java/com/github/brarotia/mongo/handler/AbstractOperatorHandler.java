package com.github.brarotia.mongo.handler;

import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.core.proxy.MongoDaoMethod;
import com.github.brarotia.mongo.executor.DefaultExecutor;
import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.MongoSession;
import com.mongodb.bulk.BulkWriteResult;

import java.util.Map;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.util.ClassUtils;

/**
 * Names the call's arguments, runs doHandle and converts its result to the method's return type
 * with the configuration's ConversionService (a DeleteResult to int, an UpdateResult to long, a
 * list to one entity, ...).
 */
public abstract class AbstractOperatorHandler implements OperatorHandler {

    @Override
    public Object handle(MongoDaoMethod mongoDaoMethod, MongoSession mongoSession, Object[] args) {
        try {
            MongoDaoMethod.MethodSignature signature = mongoDaoMethod.getSignature();
            Object parameter = signature.convertArgsToQueryCommandParam(args);
            Object result = doHandle(mongoSession, mongoDaoMethod.getMethodInfo().getId(), parameter);
            Class<?> returnType = signature.getReturnType();
            if (signature.isReturnsVoid() || result == null || ClassUtils.isAssignableValue(returnType, result)) {
                return signature.isReturnsVoid() ? null : result;
            }
            if (result instanceof AggregationResults) {
                result = ((AggregationResults<?>) result).getMappedResults();
            }
            ConversionService conversionService = mongoSession.getConfiguration().getConversionService();
            TypeDescriptor targetType = new TypeDescriptor(signature.getMethodReturnType(), null, null);
            if (result instanceof BulkWriteResult && !conversionService.canConvert(TypeDescriptor.forObject(result), targetType)) {
                // a BATCH write that returns no count returns what it wrote
                result = convertToEntity(mongoSession.getConfiguration().getMongoDaoStatement(mongoDaoMethod.getMethodInfo().getId()), parameter);
                if (ClassUtils.isAssignableValue(returnType, result)) {
                    return result;
                }
            }
            return conversionService.convert(result, TypeDescriptor.forObject(result), targetType);
        } finally {
            // an executor type changed for this call ends with it
            DefaultExecutor.setLocalExecutorType(null);
        }
    }

    protected abstract Object doHandle(MongoSession mongoSession, String statement, Object parameter);

    /**
     * An entity, collection or array stays as it is; a Map (named parameters) becomes the
     * statement's entity.
     */
    protected Object convertToEntity(MongoDaoStatement ms, Object parameter) {
        if (parameter instanceof Map && ms.getEntityClass() != null && !ms.getEntityClass().isInstance(parameter)) {
            return ms.getConfiguration().getConversionService().convert(parameter, ms.getEntityClass());
        }
        return parameter;
    }

    /**
     * The session's writes in this call run with the given executor type, e.g. BATCH for the bulk
     * operation types.
     */
    protected void changeExecutorType(MongoSession mongoSession, ExecutorType executorType) {
        DefaultExecutor.setLocalExecutorType(executorType);
    }
}
