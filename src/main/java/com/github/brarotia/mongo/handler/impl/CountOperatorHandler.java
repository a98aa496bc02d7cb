/*
 * Counts matching documents by passing the statement id and parameter on to the session's count
 * call and returning its result unchanged.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

public class CountOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        return mongoSession.count(statement, parameter);
    }
}
