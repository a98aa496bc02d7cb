package com.github.brarotia.mongo.common;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;

/**
 * 所有的仓库方法
 *
 */
@RegisterMongoDao
public interface MongoDao<T, ID> extends BaseDao<T, ID>, PageableDao<T> {
}
