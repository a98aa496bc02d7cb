package com.github.brarotia.mongo.command;

import com.github.brarotia.mongo.mapping.BoundCommand;

/**
 * read command according to parameter object
 *
 */
public interface CommandSource {

    BoundCommand getBoundCommand(Object parameterObject);

}
