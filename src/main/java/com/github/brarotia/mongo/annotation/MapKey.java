/*
 * Runtime method annotation naming the key of a returned Map.
 */
package com.github.brarotia.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 返回 Map 时的键：以逗号分隔的属性名，多个属性值以 separator 连接
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface MapKey {
    // Required, because it has no default.
    String value();

    // Empty by default, so the property values are joined with nothing between them.
    String separator() default "";
}
