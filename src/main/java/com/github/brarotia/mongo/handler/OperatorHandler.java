package com.github.brarotia.mongo.handler;

import com.github.brarotia.mongo.core.proxy.MongoDaoMethod;
import com.github.brarotia.mongo.session.MongoSession;

/**
 * Runs one call of a DAO method with the session; each operation type has one.
 */
public interface OperatorHandler {

    Object handle(MongoDaoMethod mongoDaoMethod, MongoSession mongoSession, Object[] args);
}
