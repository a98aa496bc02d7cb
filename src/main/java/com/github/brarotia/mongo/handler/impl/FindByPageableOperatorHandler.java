/*
 * Runs a paged find. The method signature turns the call's arguments into the query parameter and
 * separately extracts the Pageable argument. The session's find is then called with the method id,
 * that parameter and the Pageable, and its result is returned as is.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.core.proxy.MongoDaoMethod;
import com.github.brarotia.mongo.handler.OperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

import org.springframework.data.domain.Pageable;

public class FindByPageableOperatorHandler implements OperatorHandler {

    @Override
    public Object handle(MongoDaoMethod mongoDaoMethod, MongoSession mongoSession, Object[] args) {
        MongoDaoMethod.MethodInfo methodInfo = mongoDaoMethod.getMethodInfo();
        MongoDaoMethod.MethodSignature signature = mongoDaoMethod.getSignature();
        Object parameter = signature.convertArgsToQueryCommandParam(args);
        Pageable pageable = signature.extractPageable(args);
        return mongoSession.find(methodInfo.getId(), parameter, pageable);
    }

}
