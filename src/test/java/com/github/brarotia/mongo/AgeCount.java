package com.github.brarotia.mongo;

/**
 * Output type of an aggregation: _id is the age.
 */
public class AgeCount {
    private Integer id;
    private Integer count;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
