package com.github.brarotia.mongo.annotation;

import com.github.brarotia.mongo.command.OperationType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.data.mongodb.core.BulkOperations;

/**
 * 指定更新方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface Update {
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
     * 更新字段，为空时更新全部字段
     */
    String[] value() default {};

    /**
     * 为 true 时空值字段也更新为 null
     */
    boolean nullable() default false;

    /**
     * 批量执行模式
     */
    BulkOperations.BulkMode bulkMode() default BulkOperations.BulkMode.ORDERED;
}
