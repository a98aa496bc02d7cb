/*
 * Gathers the read operations in one interface: single and list lookups, fetching everything,
 * counting and existence checks, each driven by an entity, a Query or an ExampleStr condition,
 * except findAll, which takes none.
 */
package com.github.brarotia.mongo.common.base;

import com.github.brarotia.mongo.annotation.RegisterMongoDao;
import com.github.brarotia.mongo.common.base.find.ExistsDao;
import com.github.brarotia.mongo.common.base.find.FindAllDao;
import com.github.brarotia.mongo.common.base.find.FindCountDao;
import com.github.brarotia.mongo.common.base.find.FindDao;
import com.github.brarotia.mongo.common.base.find.FindOneDao;

@RegisterMongoDao
public interface BaseFindDao<T> extends FindOneDao<T>, FindDao<T>, FindAllDao<T>, FindCountDao<T>, ExistsDao<T> {
}
