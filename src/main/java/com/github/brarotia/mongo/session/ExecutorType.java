package com.github.brarotia.mongo.session;

/**
 * SIMPLE runs each call directly; BATCH runs inserts, removes and updates as one bulk operation.
 */
public enum ExecutorType {
    SIMPLE, BATCH
}
