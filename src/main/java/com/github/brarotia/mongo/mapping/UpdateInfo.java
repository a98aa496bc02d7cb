package com.github.brarotia.mongo.mapping;

/**
 * Update field names plus a nullable flag; the array is stored and returned without copying.
 */
public class UpdateInfo {

    private final String[] updateFields;
    private final boolean nullable;

    public UpdateInfo(String[] updateFields, boolean nullable) {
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
