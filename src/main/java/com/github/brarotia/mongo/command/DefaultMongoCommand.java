/*
 * Wraps the DynamicQuery given at construction so callers of the MongoCommand interface can read
 * it back; the Configuration passed alongside is stored in a field with it.
 */
package com.github.brarotia.mongo.command;

import com.github.brarotia.mongo.entity.DynamicQuery;
import com.github.brarotia.mongo.session.Configuration;

/**
 * 默认的命令实现
 *
 */
public class DefaultMongoCommand implements MongoCommand {

    private final Configuration configuration;

    private DynamicQuery dynamicQuery;

    public DefaultMongoCommand(final Configuration configuration, DynamicQuery dynamicQuery) {
        this.dynamicQuery = dynamicQuery;
        this.configuration = configuration;
    }

    @Override
    public DynamicQuery getDynamicQuery() {
        return dynamicQuery;
    }


}
