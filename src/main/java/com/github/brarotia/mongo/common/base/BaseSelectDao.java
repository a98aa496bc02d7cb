/*
 * Bundles the single, list, all, count and existence query interfaces into one generic DAO
 * interface, so a mapper extending it with an entity type inherits the methods of all five.
 */
package com.github.brarotia.mongo.common.base;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.common.base.select.ExistsDao;
import com.github.brarotia.mongo.common.base.select.SelectAllDao;
import com.github.brarotia.mongo.common.base.select.SelectCountDao;
import com.github.brarotia.mongo.common.base.select.SelectDao;
import com.github.brarotia.mongo.common.base.select.SelectOneDao;

@RegisterMongoDao
public interface BaseSelectDao<T> extends SelectOneDao<T>, SelectDao<T>, SelectAllDao<T>, SelectCountDao<T>,
        ExistsDao<T> {}
