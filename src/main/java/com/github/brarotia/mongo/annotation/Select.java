package com.github.brarotia.mongo.annotation;

import com.github.brarotia.mongo.command.OperationType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定查询方法
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface Select {
    /**
     * 指定查询方法
     */
    String method() default "dynamicQuery";


    /**
     * 操作类型
     */
    OperationType operationType() default OperationType.UNKNOWN;


    /**
     * 指定实体类类型
     */
    Class<?> entityClass() default Object.class;
}
