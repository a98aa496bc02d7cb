/*
 * Declares three list-returning find overloads, one per condition form (entity, criteria Query,
 * ExampleStr), each mapped to BaseFindProvider with the FIND operation type.
 */
package com.github.brarotia.mongo.common.base.find;

import com.github.brarotia.mongo.annotation.FindProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.mapping.ExampleStr;
import com.github.brarotia.mongo.provider.base.BaseFindProvider;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface FindDao<T> {

    /**
     * Shares the FIND operation type with findAll; these overloads differ from it only by taking a
     * condition.
     */
    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.FIND)
    List<T> find(T entity);

    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.FIND)
    List<T> find(Query query);

    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.FIND)
    List<T> find(ExampleStr example);

}
