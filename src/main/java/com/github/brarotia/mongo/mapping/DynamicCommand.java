/*
 * Holds one command string; the constructor turns an empty input into the empty document "{}".
 */
package com.github.brarotia.mongo.mapping;

import com.github.brarotia.util.StringUtil;

public class DynamicCommand {

    private String dynamicCommand;

    public DynamicCommand(String dynamicCommand) {
        if (StringUtil.isEmpty(dynamicCommand)) {
            this.dynamicCommand = "{}";
        } else {
            this.dynamicCommand = dynamicCommand;
        }
    }

    public String getDynamicCommand() {
        return dynamicCommand;
    }

    /**
     * The "{}" default is applied only in the constructor, so this setter stores its argument
     * exactly as given.
     */
    public void setDynamicCommand(String dynamicCommand) {
        this.dynamicCommand = dynamicCommand;
    }

}
