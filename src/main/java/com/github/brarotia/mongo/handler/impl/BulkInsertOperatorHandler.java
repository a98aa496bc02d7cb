/*
 * Inserts documents the same way as the parent insert handler, except that the session is first
 * switched to the BATCH executor type, so the entity conversion and insert run under batch mode.
 */
package com.github.brarotia.mongo.handler.impl;

import com.github.brarotia.mongo.core.proxy.MongoDaoMethod;
import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.MongoSession;

public class BulkInsertOperatorHandler extends InsertOperatorHandler {

    @Override
    public Object handle(MongoDaoMethod mongoDaoMethod, MongoSession mongoSession, Object[] args) {
        // 修改会话模式，并交给统一的写操作处理
        super.changeExecutorType(mongoSession, ExecutorType.BATCH);
        // The executor type is set before this call so the inherited handling sees BATCH when it
        // reaches the session.
        return super.handle(mongoDaoMethod, mongoSession, args);
    }

}
