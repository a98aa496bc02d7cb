package com.github.brarotia.mongo.common;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.common.base.BaseDeleteDao;
import com.github.brarotia.mongo.common.base.BaseFindDao;
import com.github.brarotia.mongo.common.base.BaseInsertDao;
import com.github.brarotia.mongo.common.base.BaseUpdateDao;

/**
 * 基本dao操作
 *
 */
@RegisterMongoDao
public interface BaseDao<T, ID> extends BaseFindDao<T>, BaseInsertDao<T>, BaseUpdateDao<T>, BaseDeleteDao<T, ID> {
}
