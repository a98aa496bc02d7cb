/*
 * Declares list queries for T whose criteria arrive as an example entity, a Spring Query or a Bson
 * object; all three carry BaseSelectProvider and the FIND operation type, and return the matches
 * as a List.
 */
package com.github.brarotia.mongo.common.base.select;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.annotation.SelectProvider;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.entity.Bson;
import com.github.brarotia.mongo.provider.base.BaseSelectProvider;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface SelectDao<T> {

    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.FIND)
    List<T> select(T entity);

    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.FIND)
    List<T> select(Query query);

    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.FIND)
    List<T> select(Bson bson);

}
