/*
 * Combines the two id-based updates: the full one, whose provider annotation sets nullable to
 * true, and the selective one, which does not set it.
 */
package com.github.brarotia.mongo.common.base;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.common.base.update.UpdateByIdDao;
import com.github.brarotia.mongo.common.base.update.UpdateByIdSelectiveDao;

@RegisterMongoDao
public interface BaseUpdateDao<T> extends UpdateByIdDao<T>, UpdateByIdSelectiveDao<T> {
}
