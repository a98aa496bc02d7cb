/*
 * Declares existence checks for T whose criteria arrive as an example entity, a Spring Query or a
 * Bson object; each of the three is routed by its SelectProvider annotation to BaseSelectProvider
 * with the EXISTS operation type.
 */
package com.github.brarotia.mongo.common.base.select;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.annotation.SelectProvider;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.entity.Bson;
import com.github.brarotia.mongo.provider.base.BaseSelectProvider;

import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface ExistsDao<T> {

    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.EXISTS)
    boolean exists(T entity);


    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.EXISTS)
    boolean exists(Query query);


    @SelectProvider(type = BaseSelectProvider.class, operationType = OperationType.EXISTS)
    boolean exists(Bson bson);

}
