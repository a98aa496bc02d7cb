/*
 * Declares inserts of one entity or of a collection, both bound to BaseInsertProvider with the
 * INSERT operation type and returning what was inserted.
 */
package com.github.brarotia.mongo.common.base.insert;

import com.github.brarotia.mongo.annotation.InsertProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.provider.base.BaseInsertProvider;

import java.util.Collection;

@RegisterMongoDao
public interface InsertDao<T> {

    /**
     * 插入实体类.
     * @param entity 实体对象
     * @return 插入的实体对象
     */
    @InsertProvider(type = BaseInsertProvider.class, operationType = OperationType.INSERT)
    T insert(T entity);


    /**
     * Accepts a collection of any subtype of T but returns Collection<T>, under the same INSERT
     * operation type as the single insert.
     */
    @InsertProvider(type = BaseInsertProvider.class, operationType = OperationType.INSERT)
    Collection<T> insertAll(Collection<? extends T> entities);

}
