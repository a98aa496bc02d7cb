/*
 * Runtime method annotation that carries an aggregation pipeline as a JSON array string in one of
 * two attributes.
 */
package com.github.brarotia.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 聚合管道（JSON 数组），value 为空时取 pipeline
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface Pipeline {
    String value() default "";

    // Lets the pipeline be named explicitly while value keeps its empty default.
    String pipeline() default "";
}
