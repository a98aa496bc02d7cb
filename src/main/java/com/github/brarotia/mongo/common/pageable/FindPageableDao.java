/*
 * Declares a generic DAO contract for fetching one page of entities. Its three overloads take the
 * filter as an entity, a Spring Data Query or an ExampleStr, and each is bound through
 * @FindProvider to PageableProvider as a FIND operation. The Pageable argument carries the page
 * request.
 */
package com.github.brarotia.mongo.common.pageable;

import com.github.brarotia.mongo.annotation.FindProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.mapping.ExampleStr;
import com.github.brarotia.mongo.provider.pageable.PageableProvider;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Query;

@RegisterMongoDao
public interface FindPageableDao<T> {
    @FindProvider(type = PageableProvider.class,operationType = OperationType.FIND)
    List<T> findByPageable(T t, Pageable pageable);

    @FindProvider(type = PageableProvider.class,operationType = OperationType.FIND)
    List<T> findByPageable(Query query, Pageable pageable);

    @FindProvider(type = PageableProvider.class,operationType = OperationType.FIND)
    List<T> findByPageable(ExampleStr example, Pageable pageable);
}
