/*
 * Groups the paged find operations into one interface registered as a Mongo DAO.
 */
package com.github.brarotia.mongo.common;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.common.pageable.FindPageableDao;

@RegisterMongoDao
public interface PageableDao<T> extends FindPageableDao<T> {
}
