/*
 * Runs a find whose results are mapped through a caller-supplied Function. The method signature
 * turns the call's arguments into the query parameter and pulls the converter out of those same
 * arguments. The session's find then receives the method id, the parameter and the converter.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.core.proxy.MongoDaoMethod;
import com.github.brarotia.mongo.handler.OperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

import java.util.function.Function;

public class FindByConverterOperatorHandler implements OperatorHandler {

    @Override
    public Object handle(MongoDaoMethod mongoDaoMethod, MongoSession mongoSession, Object[] args) {
        MongoDaoMethod.MethodInfo methodInfo = mongoDaoMethod.getMethodInfo();
        MongoDaoMethod.MethodSignature signature = mongoDaoMethod.getSignature();
        Object parameter = signature.convertArgsToQueryCommandParam(args);
        // The raw Function type means the converter's input and output types are not checked at
        // this point.
        Function converter = signature.extractConverter(args);
        return mongoSession.find(methodInfo.getId(), parameter, converter);
    }

}
