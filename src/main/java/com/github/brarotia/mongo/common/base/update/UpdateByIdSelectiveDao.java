/*
 * Declares the selective update by id, matching updateById in filter, provider and UPDATEONE
 * operation type, with the unset nullable flag as the only annotation difference between the two.
 */
package com.github.brarotia.mongo.common.base.update;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.annotation.UpdateProvider;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.provider.base.BaseUpdateProvider;

import org.springframework.data.mongodb.repository.Query;

@RegisterMongoDao
public interface UpdateByIdSelectiveDao<T> {

    /**
     * 根据id更新实体不空的字段
     *
     * @param entity 实体对象
     * @return 更新结果
     */
    @Query("{'id': #{id}}")
    @UpdateProvider(type = BaseUpdateProvider.class, operationType = OperationType.UPDATEONE)
    long updateByIdSelective(T entity);

}
