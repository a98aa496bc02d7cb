/*
 * Declares a full update by id returning a long; the id filter is a Spring Data query string and
 * the provider annotation sets nullable to true, unlike the selective variant, which differs only
 * there.
 */
package com.github.brarotia.mongo.common.base.update;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.annotation.UpdateProvider;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.provider.base.BaseUpdateProvider;

import org.springframework.data.mongodb.repository.Query;

@RegisterMongoDao
public interface UpdateByIdDao<T> {

    /**
     * 根据id更新实体对象
     *
     * @param entity 实体对象
     * @return 更新结果
     */
    @Query("{'id': #{id}}")
    @UpdateProvider(type = BaseUpdateProvider.class, operationType = OperationType.UPDATEONE, nullable = true)
    long updateById(T entity);

}
