/*
 * Runtime annotation, placed on a type, that lists the methods an interceptor intercepts, one
 * Signature for each.
 */
package com.github.brarotia.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The methods that an Interceptor intercepts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface Intercepts {
    // Has no default, so every use must give at least this attribute.
    Signature[] value();
}
