/*
 * Runs a find whose results come back as a Map keyed by the map key that the method signature
 * declares. The call's arguments become the query parameter. If the signature includes a Pageable,
 * it is extracted and passed along so the map is built from one page of results.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.core.proxy.MongoDaoMethod;
import com.github.brarotia.mongo.handler.OperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

import java.util.Map;

import org.springframework.data.domain.Pageable;

public class FindToMapOperatorHandler implements OperatorHandler {

    @Override
    public Object handle(MongoDaoMethod mongoDaoMethod, MongoSession mongoSession, Object[] args) {
        MongoDaoMethod.MethodInfo methodInfo = mongoDaoMethod.getMethodInfo();
        MongoDaoMethod.MethodSignature signature = mongoDaoMethod.getSignature();
        Object param = signature.convertArgsToQueryCommandParam(args);
        // Raw Map: the key and value types depend on the statement and the declared map key, not
        // on this code.
        Map result = null;
        // The choice depends on the declared signature, not the runtime argument, so a method with
        // a Pageable parameter always takes the paged overload.
        if (signature.hasPageable()) {
            Pageable pageable = signature.extractPageable(args);
            result = mongoSession.findMap(methodInfo.getId(), param, signature.getMapKey(), pageable);
        } else {
            result = mongoSession.findMap(methodInfo.getId(), param, signature.getMapKey());
        }
        return result;
    }

}
