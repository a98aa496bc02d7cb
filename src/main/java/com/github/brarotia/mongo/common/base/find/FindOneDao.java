/*
 * Declares three single-result lookups, one per condition form (entity, criteria Query,
 * ExampleStr), each mapped to BaseFindProvider with the FINDONE operation type rather than FIND.
 */
package com.github.brarotia.mongo.common.base.find;

import com.github.brarotia.mongo.annotation.FindProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.mapping.ExampleStr;
import com.github.brarotia.mongo.provider.base.BaseFindProvider;

import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface FindOneDao<T> {

    /**
     * 根据实体类对象做条件查找(单个)
     *
     * @param entity 实体
     * @return 查找的实体
     */
    @FindProvider(type = BaseFindProvider.class,operationType = OperationType.FINDONE)
    T findOne(T entity);

    /**
     * Takes the core criteria Query object, so any filter expressible in code can select the one
     * entity returned.
     */
    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.FINDONE)
    T findOne(Query query);

    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.FINDONE)
    T findOne(ExampleStr example);

}
