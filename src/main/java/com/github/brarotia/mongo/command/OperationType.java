/*
 * Enumerates the operations a DAO statement can perform and pairs each with the OperatorHandler
 * that carries it out; for every constant, the name string equals the constant's identifier. Each
 * handler instance is created once, when the enum is initialized, and is shared by every statement
 * with that type.
 */
package com.github.brarotia.mongo.command;

import com.github.brarotia.mongo.handler.OperatorHandler;
import com.github.brarotia.mongo.handler.impl.AggregateOperatorHandler;
import com.github.brarotia.mongo.handler.impl.BulkDeleteOperatorHandler;
import com.github.brarotia.mongo.handler.impl.BulkInsertOperatorHandler;
import com.github.brarotia.mongo.handler.impl.BulkUpdateMultiOperatorHandler;
import com.github.brarotia.mongo.handler.impl.BulkUpdateOneOperatorHandler;
import com.github.brarotia.mongo.handler.impl.BulkUpsertOperatorHandler;
import com.github.brarotia.mongo.handler.impl.CountOperatorHandler;
import com.github.brarotia.mongo.handler.impl.DeleteOperatorHandler;
import com.github.brarotia.mongo.handler.impl.ExistsOperatorHandler;
import com.github.brarotia.mongo.handler.impl.FindOneOperatorHandler;
import com.github.brarotia.mongo.handler.impl.InsertOperatorHandler;
import com.github.brarotia.mongo.handler.impl.MixedFindOperatorHandler;
import com.github.brarotia.mongo.handler.impl.SaveOperatorHandler;
import com.github.brarotia.mongo.handler.impl.UnkownOperatorHandler;
import com.github.brarotia.mongo.handler.impl.UpdateMultiOperatorHandler;
import com.github.brarotia.mongo.handler.impl.UpdateOneOperatorHandler;
import com.github.brarotia.mongo.handler.impl.UpsertOperatorHandler;

/**
 * 操作类型
 *
 */
public enum OperationType {
    UNKNOWN("UNKNOWN", new UnkownOperatorHandler()) ,
    EXISTS("EXISTS", new ExistsOperatorHandler()) ,
    SAVE("SAVE", new SaveOperatorHandler()) ,
    INSERT("INSERT", new InsertOperatorHandler()) ,
    COUNT("COUNT", new CountOperatorHandler()) ,
    DELETE("DELETE", new DeleteOperatorHandler()) ,
    UPSERT("UPSERT", new UpsertOperatorHandler()) ,
    UPDATEONE("UPDATEONE", new UpdateOneOperatorHandler()) ,
    UPDATEMULTI("UPDATEMULTI", new UpdateMultiOperatorHandler()) ,
    FIND("FIND", new MixedFindOperatorHandler()),
    FINDONE("FINDONE", new FindOneOperatorHandler()),
    AGGREGATE("AGGREGATE", new AggregateOperatorHandler()),

    BULKINSERT("BULKINSERT", new BulkInsertOperatorHandler()),

    BULKDELETE("BULKDELETE", new BulkDeleteOperatorHandler()),

    BULKUPDATEONE("BULKUPDATEONE", new BulkUpdateOneOperatorHandler()),

    BULKUPDATEMULTI("BULKUPDATEMULTI", new BulkUpdateMultiOperatorHandler()),

    BULKUPSERT("BULKUPSERT", new BulkUpsertOperatorHandler())
    ;
    private String name;//操作类型名
    private OperatorHandler handler;

    OperationType(String name, OperatorHandler handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    /**
     * Enum constants are singletons, so setName changes the name for every use of this constant in
     * the class loader.
     */
    public void setName(String name) {
        this.name = name;
    }

    public OperatorHandler getHandler() {
        return handler;
    }

    /**
     * Replacing the handler likewise affects, from then on, every statement of this operation
     * type, including ones already built.
     */
    public void setHandler(OperatorHandler handler) {
        this.handler = handler;
    }
}
