/*
 * Declares three boolean existence checks, one per condition form (an entity, a criteria Query or
 * an ExampleStr), each mapped to BaseFindProvider with the EXISTS operation type.
 */
package com.github.brarotia.mongo.common.base.find;

import com.github.brarotia.mongo.annotation.FindProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.mapping.ExampleStr;
import com.github.brarotia.mongo.provider.base.BaseFindProvider;

import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface ExistsDao<T> {

    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.EXISTS)
    boolean exists(T entity);

    /**
     * Query here is the core criteria object from Spring Data MongoDB, built in code rather than
     * written as a string.
     */
    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.EXISTS)
    boolean exists(Query query);

    @FindProvider(type = BaseFindProvider.class, operationType = OperationType.EXISTS)
    boolean exists(ExampleStr example);

}
