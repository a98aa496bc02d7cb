/*
 * Declares a read of all data of the entity type with no condition, bound to BaseFindProvider
 * under the same FIND operation type as the conditional find overloads.
 */
package com.github.brarotia.mongo.common.base.find;

import com.github.brarotia.mongo.annotation.FindProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.provider.base.BaseFindProvider;

import java.util.List;

@RegisterMongoDao
public interface FindAllDao<T> {

    /**
     * 查询所有的数据
     *
     * @return 所有数据
     */
    @FindProvider(type = BaseFindProvider.class,operationType = OperationType.FIND)
    List<T> findAll();

}
