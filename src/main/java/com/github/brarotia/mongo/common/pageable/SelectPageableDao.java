/*
 * Declares paged list queries for T taking an example entity, a Spring Query or a Bson object plus
 * a Spring Pageable; all three use the FIND operation type but are routed to PageableProvider
 * rather than BaseSelectProvider, and BaseSelectDao does not extend this interface.
 */
package com.github.brarotia.mongo.common.pageable;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.annotation.SelectProvider;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.entity.Bson;
import com.github.brarotia.mongo.provider.pageable.PageableProvider;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface SelectPageableDao<T> {

    @SelectProvider(type = PageableProvider.class, operationType = OperationType.FIND)
    List<T> selectByPageable(T entity, Pageable pageable);

    @SelectProvider(type = PageableProvider.class, operationType = OperationType.FIND)
    List<T> selectByPageable(Query query, Pageable pageable);

    @SelectProvider(type = PageableProvider.class, operationType = OperationType.FIND)
    List<T> selectByPageable(Bson bson, Pageable pageable);

}
