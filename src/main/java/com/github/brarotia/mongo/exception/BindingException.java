/*
 * MongoDaoException subtype that is built from a message alone.
 */
package com.github.brarotia.mongo.exception;

public class BindingException extends MongoDaoException {

    public BindingException(String message) {
        super(message);
    }
}
