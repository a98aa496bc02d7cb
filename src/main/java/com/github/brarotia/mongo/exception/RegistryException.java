/*
 * MongoDaoException subtype that takes a message alone or one that wraps a cause.
 */
package com.github.brarotia.mongo.exception;

public class RegistryException extends MongoDaoException {

    public RegistryException(String message) {
        super(message);
    }

    public RegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
