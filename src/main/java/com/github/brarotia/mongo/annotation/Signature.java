package com.github.brarotia.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One intercepted method: its type, name and argument types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@Documented
public @interface Signature {
    Class<?> type();

    String method();

    Class<?>[] args();
}
