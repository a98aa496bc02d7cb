/*
 * Declares counting queries for T whose criteria arrive as an example entity, a Spring Query or a
 * Bson object; all three carry BaseSelectProvider and the COUNT operation type, and return a
 * primitive long.
 */
package com.github.brarotia.mongo.common.base.select;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.annotation.SelectProvider;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.entity.Bson;
import com.github.brarotia.mongo.provider.base.BaseSelectProvider;

import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface SelectCountDao<T> {

    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.COUNT)
    long selectCount(T entity);

    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.COUNT)
    long selectCount(Query query);

    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.COUNT)
    long selectCount(Bson bson);
}
