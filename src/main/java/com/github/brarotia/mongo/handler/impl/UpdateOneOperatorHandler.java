/*
 * Updates only the first matching document by passing the statement id and parameter on to the
 * session's updateFirst call and returning its result.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

public class UpdateOneOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        return mongoSession.updateFirst(statement, parameter);
    }

}
