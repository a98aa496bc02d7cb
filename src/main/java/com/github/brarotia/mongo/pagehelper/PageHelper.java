/*
 * Implements the PageProcessor hooks on the page bound to the current thread, and inherits the
 * static startPage and offsetPage methods that bind it. skip resolves the page through PageConfig,
 * which may bind one from the call's Pageable. The later hooks read that same ThreadLocal page and
 * record the total and result on it, and afterAll removes it. beforeCount, afterCount and
 * beforePage use the page without a null check, so they rely on skip having returned false first.
 */
package com.github.brarotia.mongo.pagehelper;

import com.github.brarotia.mongo.core.MongoDaoStatement;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * 分页查询辅助类
 */
public class PageHelper extends PageMethod implements PageProcessor {
    private PageConfig pageConfig = new PageConfig();

    @Override
    public boolean skip(MongoDaoStatement ms, Object parameterObject, Pageable pageable) {
        // getPage both looks up and, when needed, binds the page, so this check changes the
        // thread's state.
        Page page = pageConfig.getPage(parameterObject, pageable);
        if (page == null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean beforeCount(MongoDaoStatement ms, Object parameterObject, Pageable pageable) {
        Page page = getLocalPage();
        return page.isCount();
    }

    @Override
    public boolean afterCount(long count, MongoDaoStatement ms, Object parameterObject, Pageable pageable) {
        Page page = getLocalPage();
        // setTotal can return a new Page when the page number is past the end; that value is
        // dropped here, so the bound page keeps its original number.
        page.setTotal(count);
        // Example: size 10 with count 0 returns false, so the interceptor skips the find and
        // returns an empty list.
        if (page.getPageSize() < 1) {
            return false;
        }
        return count > 0;
    }

    @Override
    public boolean beforePage(MongoDaoStatement ms, Object parameterObject, Pageable pageable) {
        Page page = getLocalPage();
        if (page.getPageSize() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public Object getLastId(MongoDaoStatement ms, Object parameterObject, Pageable pageable) {
        Page page = getLocalPage();
        if (page != null) {
            return page.getLastId();
        }
        return null;
    }

    @Override
    public Sort.Direction getLastIdDirection(MongoDaoStatement ms, Object parameterObject, Pageable pageable) {
        // Takes the direction of the first sort order on the id field, or ascending if there is
        // none.
        Page page = getLocalPage();
        Sort.Direction direction = null;
        if (page != null) {
            Sort sort = page.getSort();
            Iterator<Sort.Order> iterator = sort.iterator();
            while (iterator.hasNext()) {
                Sort.Order order = iterator.next();
                if (Objects.equals(order.getProperty(), page.getID_NAME())) {
                    direction = order.getDirection();
                    break;
                }
            }
        }
        return direction == null ? Sort.Direction.ASC : direction;
    }

    @Override
    public Object afterPage(List pageList, Object parameterObject, Pageable pageable) {
        Page page = getLocalPage();
        if (page == null) {
            return pageList;
        }
        page.setResult(pageList);
        if (!page.isCount()) {
            page.setTotal(-1);
        }
        return pageList;
    }

    @Override
    public void afterAll() {
        // 这个方法即使不分页也会被执行
        clearPage();
    }

    /**
     * Passes the "direction" and "pageableWithCount" properties on to the config.
     */
    public void setProperties(Properties properties) {
        if (pageConfig == null) {
            pageConfig = new PageConfig();
        }
        pageConfig.setProperties(properties);
    }
}
