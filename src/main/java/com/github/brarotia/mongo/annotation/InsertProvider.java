package com.github.brarotia.mongo.annotation;

import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.provider.EmptyProvider;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.data.mongodb.core.BulkOperations;

/**
 * 指定插入类及插入方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface InsertProvider {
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
     * 批量执行模式
     */
    BulkOperations.BulkMode bulkMode() default BulkOperations.BulkMode.ORDERED;
}
