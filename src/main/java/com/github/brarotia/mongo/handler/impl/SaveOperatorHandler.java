/*
 * Saves one entity. The parameter is converted using the DAO statement that the configuration
 * holds under this id, and the session's save result is returned.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

public class SaveOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        Object objectToSave = super.convertToEntity(
                mongoSession.getConfiguration().getMongoDaoStatement(statement),
                parameter);
        return mongoSession.save(statement, objectToSave);
    }

}
