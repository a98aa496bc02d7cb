/*
 * Base for builders that read a statement from a resource: parse passes the resource to the
 * subclass's parseInternal and registers the single returned statement with the shared
 * Configuration.
 */
package com.github.brarotia.mongo.builder.resource;

import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.session.Configuration;

import org.springframework.core.io.Resource;

public abstract class MongoDaoResourceBuilderAdapter {
    private final Configuration configuration;// 环境内容对象

    public MongoDaoResourceBuilderAdapter(Configuration configuration) {
        super();
        this.configuration = configuration;
    }

    /**
     * 解析文件方法
     *
     * @param resource 资源文件
     */
    public void parse(Resource resource) {
        configuration.addMongoDaoStatement(parseInternal(resource));
    }

    /**
     * 由子类实现的核心解析方法
     */
    public abstract MongoDaoStatement parseInternal(Resource resource);

    public Configuration getConfiguration() {
        return configuration;
    }
}
