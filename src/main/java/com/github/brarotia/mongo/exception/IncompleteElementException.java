/*
 * MongoDaoException subtype that is built from a message alone.
 */
package com.github.brarotia.mongo.exception;

public class IncompleteElementException extends MongoDaoException {

    public IncompleteElementException(String message) {
        super(message);
    }
}
