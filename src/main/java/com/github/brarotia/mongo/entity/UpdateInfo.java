/*
 * Immutable pair of the fields to update and a flag telling whether null values are allowed.
 */
package com.github.brarotia.mongo.entity;

public class UpdateInfo {
    private final String[] updateFields;

    private final boolean nullable;

    public UpdateInfo(String[] updateFields, boolean nullable) {
        super();
        this.updateFields = updateFields;
        this.nullable = nullable;
    }

    public String[] getUpdateFields() {
        return updateFields;
    }

    public boolean isNullable() {
        return nullable;
    }
}
