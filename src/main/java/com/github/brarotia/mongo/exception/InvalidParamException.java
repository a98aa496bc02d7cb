/*
 * MongoDaoException subtype that is built from a message alone.
 */
package com.github.brarotia.mongo.exception;

public class InvalidParamException extends MongoDaoException {

    public InvalidParamException(String message) {
        super(message);
    }
}
