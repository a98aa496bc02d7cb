/*
 * Joins deletion by entity, query or example with deletion by id, keeping the entity and id types
 * as separate parameters.
 */
package com.github.brarotia.mongo.common.base;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.common.base.delete.DeleteByIdDao;
import com.github.brarotia.mongo.common.base.delete.DeleteDao;

@RegisterMongoDao
public interface BaseDeleteDao<T, ID> extends DeleteDao<T>, DeleteByIdDao<ID> {
}
