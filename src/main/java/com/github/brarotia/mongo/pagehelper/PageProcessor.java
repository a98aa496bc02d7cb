/*
 * Hooks the interceptor calls around a paged find, in this order: skip, beforeCount, afterCount,
 * beforePage, getLastIdDirection, getLastId, afterPage, and last afterAll. True from skip bypasses
 * every hook but afterAll. False from beforeCount skips the count, false from afterCount returns
 * an empty list through afterPage, and false from beforePage runs the find unpaged.
 */
package com.github.brarotia.mongo.pagehelper;

import com.github.brarotia.mongo.core.MongoDaoStatement;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * 拦截器拦截到的对象用这个类处理
 */
public interface PageProcessor {
    boolean skip(MongoDaoStatement ms, Object parameterObject, Pageable pageable);

    boolean beforeCount(MongoDaoStatement ms, Object parameterObject, Pageable pageable);

    boolean afterCount(long count, MongoDaoStatement ms, Object parameterObject, Pageable pageable);

    boolean beforePage(MongoDaoStatement ms, Object parameterObject, Pageable pageable);

    Object getLastId(MongoDaoStatement ms, Object parameterObject, Pageable pageable);

    Sort.Direction getLastIdDirection(MongoDaoStatement ms, Object parameterObject, Pageable pageable);

    Object afterPage(List pageList, Object parameterObject, Pageable pageable);

    /**
     * 最终触发
     */
    void afterAll();
}
