/*
 * Inserts entities. The parameter is first converted using the DAO statement that the
 * configuration holds under this id. Array results are sent to the session as a list, and any
 * other result is inserted as a single object.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

import java.util.Arrays;

public class InsertOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        Object objectToSave = super.convertToEntity(
                mongoSession.getConfiguration().getMongoDaoStatement(statement),
                parameter);
        Object result = null;
        // An array is wrapped with Arrays.asList so the session gets a collection. For example, a
        // three-element entity array becomes a three-element list backed by that array.
        if (objectToSave.getClass().isArray()) {
            result = mongoSession.insert(statement, Arrays.asList((Object[]) objectToSave));
        } else {
            result = mongoSession.insert(statement, objectToSave);
        }
        return result;
    }

}
