/*
 * Declares id-based deletes, each returning an int, with the id filter written as a Spring Data
 * Mongo query string and handed to BaseDeleteProvider as a DELETE.
 */
package com.github.brarotia.mongo.common.base.delete;

import com.github.brarotia.mongo.annotation.DeleteProvider;
import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.provider.base.BaseDeleteProvider;

import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.query.Param;

@RegisterMongoDao
public interface DeleteByIdDao<ID> {

    @Query("{'id': #{id}}")
    @DeleteProvider(type = BaseDeleteProvider.class, operationType = OperationType.DELETE)
    int deleteById(@Param("id") ID id);

    /**
     * The varargs array fills the $in list; a call with no ids passes an empty array.
     */
    @Query("{'id': {'$in': #{ids}}}")
    @DeleteProvider(type = BaseDeleteProvider.class, operationType = OperationType.DELETE)
    int deleteByIds(@Param("ids") ID... ids);

}
