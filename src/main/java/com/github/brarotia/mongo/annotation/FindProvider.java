package com.github.brarotia.mongo.annotation;

import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.provider.EmptyProvider;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定查询类及查询方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface FindProvider {
    /**
     * 指定命令类
     */
    Class<?> type() default EmptyProvider.class;

    /**
     * 指定命令方法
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

    /**
     * 聚合输入类型，默认为实体类
     */
    Class<?> inputType() default Object.class;

    /**
     * 聚合输出类型，默认为实体类
     */
    Class<?> outputType() default Object.class;

    /**
     * 聚合选项（JSON 文档）
     */
    String options() default "";
}
