/*
 * Combines insert of one or many entities with save of a single entity, both bound to
 * BaseInsertProvider.
 */
package com.github.brarotia.mongo.common.base;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.common.base.insert.InsertDao;
import com.github.brarotia.mongo.common.base.insert.SaveDao;

@RegisterMongoDao
public interface BaseInsertDao<T> extends InsertDao<T>, SaveDao<T> {
}
