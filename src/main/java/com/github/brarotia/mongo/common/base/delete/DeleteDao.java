/*
 * Declares three delete overloads taking the condition as an entity, a criteria Query object or an
 * ExampleStr, each routed to BaseDeleteProvider with the DELETE operation type and returning an
 * int.
 */
package com.github.brarotia.mongo.common.base.delete;

import com.github.brarotia.mongo.annotation.DeleteProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.mapping.ExampleStr;
import com.github.brarotia.mongo.provider.base.BaseDeleteProvider;

import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface DeleteDao<T> {

    @DeleteProvider(type = BaseDeleteProvider.class, operationType = OperationType.DELETE)
    int delete(T entity);

    /**
     * This Query is the core criteria object built in code, not the repository annotation that
     * carries the query strings of the id-based deletes.
     */
    @DeleteProvider(type = BaseDeleteProvider.class, operationType = OperationType.DELETE)
    int delete(Query query);

    @DeleteProvider(type = BaseDeleteProvider.class, operationType = OperationType.DELETE)
    int delete(ExampleStr example);

}
