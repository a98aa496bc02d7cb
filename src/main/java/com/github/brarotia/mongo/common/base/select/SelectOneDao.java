/*
 * Declares single-result queries for T whose criteria arrive as an example entity, a Spring Query
 * or a Bson object; all three carry BaseSelectProvider and the FINDONE operation type, and return
 * one T.
 */
package com.github.brarotia.mongo.common.base.select;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.annotation.SelectProvider;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.entity.Bson;
import com.github.brarotia.mongo.provider.base.BaseSelectProvider;

import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface SelectOneDao<T> {
    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.FINDONE)
    T selectOne(T entity);


    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.FINDONE)
    T selectOne(Query query);


    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.FINDONE)
    T selectOne(Bson bson);

}
