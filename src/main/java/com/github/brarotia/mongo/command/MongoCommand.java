/*
 * Contract for a command object that exposes the DynamicQuery it carries.
 */
package com.github.brarotia.mongo.command;

import com.github.brarotia.mongo.entity.DynamicQuery;

/**
 * 命令接口
 *
 */
public interface MongoCommand {

    DynamicQuery getDynamicQuery();

}
