/*
 * Declares three count overloads returning a long, one per condition form (entity, criteria Query,
 * ExampleStr), each mapped to BaseFindProvider with the COUNT operation type.
 */
package com.github.brarotia.mongo.common.base.find;

import com.github.brarotia.mongo.annotation.FindProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.mapping.ExampleStr;
import com.github.brarotia.mongo.provider.base.BaseFindProvider;

import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface FindCountDao<T> {

    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.COUNT)
    long count(T entity);

    /**
     * The overloads differ only in parameter type, so the static type of the argument decides
     * which one a call uses.
     */
    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.COUNT)
    long count(Query query);

    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.COUNT)
    long count(ExampleStr example);

}
