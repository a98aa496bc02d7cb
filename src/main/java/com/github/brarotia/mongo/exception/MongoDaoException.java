/*
 * Unchecked, so DAO methods can throw it without declaring it; the second constructor keeps the
 * underlying cause.
 */
package com.github.brarotia.mongo.exception;

/**
 * Root of the library's runtime exceptions.
 */
public class MongoDaoException extends RuntimeException {

    public MongoDaoException(String message) {
        super(message);
    }

    public MongoDaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
