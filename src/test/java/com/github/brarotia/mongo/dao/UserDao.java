/*
 * Merges MongoDao for String-keyed User documents with BaseSelectDao and SelectPageableDao and
 * declares no methods of its own.
 */
package com.github.brarotia.mongo.dao;

import com.github.brarotia.mongo.User;
import com.github.brarotia.mongo.common.MongoDao;
import com.github.brarotia.mongo.common.base.BaseSelectDao;
import com.github.brarotia.mongo.common.pageable.SelectPageableDao;

public interface UserDao extends MongoDao<User, String>, BaseSelectDao<User>, SelectPageableDao<User> {
}
