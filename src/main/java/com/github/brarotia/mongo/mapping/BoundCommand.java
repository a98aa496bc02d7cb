/*
 * Pairs a command string with the ParameterHolder given alongside it; neither reference can be
 * reassigned after construction.
 */
package com.github.brarotia.mongo.mapping;

public class BoundCommand {

    private final String command;
    private final ParameterHolder parameterHolder;

    public BoundCommand(String command, ParameterHolder parameterHolder) {
        this.command = command;
        this.parameterHolder = parameterHolder;
    }

    public String getCommand() {
        return command;
    }

    public ParameterHolder getParameterHolder() {
        return parameterHolder;
    }
}
