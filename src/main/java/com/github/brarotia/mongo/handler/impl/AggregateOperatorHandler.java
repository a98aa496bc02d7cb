/*
 * Runs an aggregation by passing the statement id and parameter given to doHandle on to the
 * session's aggregate call and returning its result unchanged.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

public class AggregateOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        return mongoSession.aggregate(statement, parameter);
    }
}
