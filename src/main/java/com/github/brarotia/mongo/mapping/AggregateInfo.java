/*
 * Immutable holder, set once through the constructor, of an aggregation's input type, output type
 * and options text.
 */
package com.github.brarotia.mongo.mapping;

/**
 * Input type, output type and options (a JSON document) of an aggregation.
 */
public class AggregateInfo {

    private final Class<?> inputType;
    private final Class<?> outputType;
    /**
     * Kept as raw JSON text; nothing here parses or checks it.
     */
    private final String options;

    public AggregateInfo(Class<?> inputType, Class<?> outputType, String options) {
        this.inputType = inputType;
        this.outputType = outputType;
        this.options = options;
    }

    public Class<?> getInputType() {
        return inputType;
    }

    public Class<?> getOutputType() {
        return outputType;
    }

    public String getOptions() {
        return options;
    }
}
