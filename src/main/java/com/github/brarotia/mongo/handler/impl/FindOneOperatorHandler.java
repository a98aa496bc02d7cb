/*
 * Fetches a single document by passing the statement id and parameter on to the session's findOne
 * call and returning its result unchanged.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

public class FindOneOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        return mongoSession.findOne(statement, parameter);
    }

}
