/*
 * Updates the matching document, or inserts one if none matches, by passing the statement id and
 * parameter on to the session's upsert call.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

public class UpsertOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        return mongoSession.upsert(statement, parameter);
    }

}
