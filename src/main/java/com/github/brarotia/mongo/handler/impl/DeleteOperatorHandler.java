/*
 * Deletes matching documents by passing the statement id and parameter on to the session's remove
 * call and returning its result unchanged.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

public class DeleteOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        return mongoSession.remove(statement, parameter);
    }

}
