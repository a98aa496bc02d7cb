/*
 * Chooses how to run a find from the DAO method's signature. Void returns, many-result returns,
 * map returns and single returns each take their own route. Many-result calls are routed by which
 * of a Pageable and a converter the signature carries, either to one of the specialised handlers
 * held in the fields or, when both are present, straight to the session's four-argument find. Map
 * returns go to the map handler, and everything else goes to the common find handler.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.core.proxy.MongoDaoMethod;
import com.github.brarotia.mongo.handler.OperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

import java.util.function.Function;

import org.springframework.data.domain.Pageable;

public class MixedFindOperatorHandler implements OperatorHandler {

    /**
     * Delegates are built once per instance and are protected, so a subclass can replace any of
     * them to change one route without rewriting the dispatch.
     */
    protected OperatorHandler pageableOperatorHandler = new FindByPageableOperatorHandler();
    protected OperatorHandler converterOperatorHandler = new FindByConverterOperatorHandler();
    protected OperatorHandler mapOperatorHandler = new FindToMapOperatorHandler();
    protected OperatorHandler commonOperatorHandler = new FindOperatorHandler();

    @Override
    public Object handle(MongoDaoMethod mongoDaoMethod, MongoSession mongoSession, Object[] args) {
        MongoDaoMethod.MethodInfo methodInfo = mongoDaoMethod.getMethodInfo();
        MongoDaoMethod.MethodSignature signature = mongoDaoMethod.getSignature();
        // if no returns
        if (signature.isReturnsVoid()) {
            commonOperatorHandler.handle(mongoDaoMethod, mongoSession, args);
            return null;
        }
        // This is tested before isReturnsMap, so a signature reporting both is treated as
        // returning many.
        if (signature.isReturnsMany()) {
            // no pageable, no converter, return common result
            if (!signature.hasPageable() && !signature.hasConverter()) {
                return commonOperatorHandler.handle(mongoDaoMethod, mongoSession, args);
            }
            // need pageable result
            else if (signature.hasPageable() && !signature.hasConverter()) {
                return pageableOperatorHandler.handle(mongoDaoMethod, mongoSession, args);
            }
            // need converted result
            else if (!signature.hasPageable() && signature.hasConverter()) {
                return converterOperatorHandler.handle(mongoDaoMethod, mongoSession, args);
            }
            // need pageable result converted to other type object
            else {
                Object parameter = signature.convertArgsToQueryCommandParam(args);
                Pageable pageable = signature.extractPageable(args);
                Function converter = signature.extractConverter(args);
                return mongoSession.find(methodInfo.getId(), parameter, pageable, converter);
            }
        }
        // return map result
        else if (signature.isReturnsMap()) {
            return mapOperatorHandler.handle(mongoDaoMethod, mongoSession, args);
        }
        // return single result
        else {
            return commonOperatorHandler.handle(mongoDaoMethod, mongoSession, args);
        }
    }

}
