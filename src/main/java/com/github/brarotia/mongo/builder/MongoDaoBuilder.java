/*
 * Contract for builders that register DAO statements when parse is called.
 */
package com.github.brarotia.mongo.builder;

public interface MongoDaoBuilder {
    void parse();
}
