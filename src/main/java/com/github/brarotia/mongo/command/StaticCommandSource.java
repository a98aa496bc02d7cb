/*
 * Holds command text whose place-holders are already substituted; each getBoundCommand call pairs
 * that fixed text with a new ParameterHolder for the given parameter object.
 */
package com.github.brarotia.mongo.command;

import com.github.brarotia.mongo.mapping.BoundCommand;
import com.github.brarotia.mongo.mapping.ParameterHolder;
import com.github.brarotia.mongo.session.Configuration;

/**
 * StaticCommandSource save serialized MongoDB command and its parameter mappings.
 *
 */
public class StaticCommandSource implements CommandSource {

    private final String command;
    private final Configuration configuration;

    public StaticCommandSource(String command, Configuration configuration) {
        this.command = command;
        this.configuration = configuration;
    }

    @Override
    public BoundCommand getBoundCommand(Object parameterObject) {
        // The command is never re-parsed here, so different parameter objects change only the
        // holder, not the text.
        return new BoundCommand(command, new ParameterHolder(configuration, parameterObject));
    }

    public String getCommand() {
        return command;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
