/*
 * Declares a single-entity save that returns an entity, bound to BaseInsertProvider with the SAVE
 * operation type, which sets it apart from insert under the same provider.
 */
package com.github.brarotia.mongo.common.base.insert;

import com.github.brarotia.mongo.annotation.InsertProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.provider.base.BaseInsertProvider;

@RegisterMongoDao
public interface SaveDao<T> {

    /**
     * 保存实体类.
     * @param entity 实体对象
     * @return 保存的实体对象
     */
    @InsertProvider(type = BaseInsertProvider.class, operationType = OperationType.SAVE)
    T save(T entity);

}
