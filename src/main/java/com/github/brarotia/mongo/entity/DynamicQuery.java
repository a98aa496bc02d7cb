/*
 * Holds a query template text, never null or empty after construction.
 */
package com.github.brarotia.mongo.entity;

import com.github.brarotia.util.StringUtil;

public class DynamicQuery {
    private String dynamicQuery;

    public DynamicQuery(String dynamicQuery) {
        super();
        // Null or empty input is replaced by "{}" to match everything. The setter does not apply
        // this rule.
        if (StringUtil.isEmpty(dynamicQuery)) {
            this.dynamicQuery = "{}";
        } else {
            this.dynamicQuery = dynamicQuery;
        }
    }

    public String getDynamicQuery() {
        return dynamicQuery;
    }

    public void setDynamicQuery(String dynamicQuery) {
        this.dynamicQuery = dynamicQuery;
    }
}
