/*
 * Intercepts Executor.find calls that carry a statement, parameter, Pageable and converter
 * function, and runs them through a PageProcessor's hooks in a fixed order. The order is skip,
 * then an optional count, then the page query, then afterPage, with afterAll run in the finally
 * block. When skip returns true, the call goes straight to the executor unchanged. The processor
 * must be set through setProcessor before any call, since intercept uses it without a null check.
 */
package com.github.brarotia.mongo.interceptor;

import com.github.brarotia.mongo.annotation.Intercepts;
import com.github.brarotia.mongo.annotation.Signature;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.executor.Executor;
import com.github.brarotia.mongo.pagehelper.ExecutorUtil;
import com.github.brarotia.mongo.pagehelper.PageProcessor;
import com.github.brarotia.mongo.plugin.Interceptor;
import com.github.brarotia.mongo.plugin.Invocation;
import com.github.brarotia.mongo.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Binds this interceptor to Executor.find with exactly these four argument types; intercept reads
 * args by the same positions.
 */
@Intercepts({
        @Signature(type = Executor.class, method = "find", args = {MongoDaoStatement.class, Object.class, Pageable.class, Function.class}),
})
public class PageInterceptor implements Interceptor {
    private PageProcessor processor;

    public Object intercept(Invocation invocation) throws Throwable {
        try {
            final Object[] args = invocation.getArgs();
            MongoDaoStatement ms = (MongoDaoStatement) args[0];
            Object parameter = args[1];
            Pageable pageable = (Pageable) args[2];
            Function function = (Function) args[3];
            Executor executor = (Executor) invocation.getTarget();
            if (processor.skip(ms, parameter, pageable)) {
                return executor.find(ms, parameter, pageable, function);
            }
            if (processor.beforeCount(ms, parameter, pageable)) {
                Long count = executor.count(ms, parameter);
                // When afterCount returns false (in PageHelper, a count of 0 or a page size below
                // 1), the find never runs and an empty list goes through afterPage instead.
                if (!processor.afterCount(count, ms, parameter, pageable)) {
                    return processor.afterPage(new ArrayList(), parameter, pageable);
                }
            }
            List result;
            if (processor.beforePage(ms, parameter, pageable)) {
                // Direction and lastId come from the processor and go to the seven-argument
                // pageQuery, which pages by key only when a lastId is present.
                Sort.Direction direction = processor.getLastIdDirection(ms, parameter, pageable);
                Object lastId = processor.getLastId(ms, parameter, pageable);
                result = ExecutorUtil.pageQuery(executor, ms, parameter, pageable, function, lastId, direction).getResult();
            } else {
                // beforePage returning false means the page has no positive size, so the find runs
                // without paging.
                result = executor.find(ms, parameter, pageable, function);
            }
            return processor.afterPage(result, parameter, pageable);
        } finally {
            // Runs on the skip path and on exceptions too, so a processor holding per-thread state
            // (PageHelper clears its ThreadLocal here) is reset after every call.
            processor.afterAll();
        }
    }

    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    public void setProcessor(PageProcessor processor) {
        this.processor = processor;
    }
}
