/*
 * Fallback handler that rejects every call: doHandle always throws MongoDaoException, so any
 * method routed here fails without reaching the session.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.exception.MongoDaoException;
import com.github.brarotia.mongo.handler.AbstractOperatorHandler;
import com.github.brarotia.mongo.session.MongoSession;

public class UnkownOperatorHandler extends AbstractOperatorHandler {

    @Override
    protected Object doHandle(MongoSession mongoSession, String statement, Object parameter) {
        throw new MongoDaoException("unknown operation type !");
    }

}
