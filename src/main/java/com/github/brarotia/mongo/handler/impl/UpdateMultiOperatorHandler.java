/*
 * Updates every matching document by passing the statement id and parameter on to the session's
 * updateMulti call and returning its result.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

public class UpdateMultiOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        return mongoSession.updateMulti(statement, parameter);
    }
}
