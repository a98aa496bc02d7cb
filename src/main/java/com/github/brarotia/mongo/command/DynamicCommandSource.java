/*
 * Keeps the unresolved command text and resolves its place-holders anew on every getBoundCommand
 * call, so one statement can serve any parameter object.
 */
package com.github.brarotia.mongo.command;

import com.github.brarotia.mongo.mapping.BoundCommand;
import com.github.brarotia.mongo.mapping.DynamicCommand;
import com.github.brarotia.mongo.mapping.ParameterHolder;
import com.github.brarotia.mongo.session.Configuration;

/**
 * DynamicCommandSource save command that contains parameter place-holders resolved on each call.
 *
 */
public class DynamicCommandSource implements CommandSource {

    private final Configuration configuration;
    private DynamicCommand dynamicCommand;

    public DynamicCommandSource(Configuration configuration, DynamicCommand rootCommand) {
        this.dynamicCommand = rootCommand;
        this.configuration = configuration;
    }

    @Override
    public BoundCommand getBoundCommand(Object parameterObject) {
        // A fresh ParameterHolder and builder are made on each call, so nothing from one call's
        // parameters carries into the next; the resulting StaticCommandSource then binds the same
        // parameter object again.
        ParameterHolder parameterHolder = new ParameterHolder(configuration, parameterObject);
        DynamicCommandBuilder builder = new DynamicCommandBuilder(configuration);
        CommandSource commandSource = builder.parse(dynamicCommand.getDynamicCommand(), parameterHolder);
        return commandSource.getBoundCommand(parameterObject);
    }

    public DynamicCommand getDynamicCommand() {
        return dynamicCommand;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

}
