/*
 * Holds paging settings read from Properties and resolves which Page applies to an intercepted
 * call. getPage prefers the page already bound to the current thread. Otherwise it builds one from
 * the call's Pageable and binds it, so the later PageHelper hooks and ExecutorUtil see the same
 * page.
 */
package com.github.brarotia.mongo.pagehelper;

import com.github.brarotia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class PageConfig {
    /**
     * Set from the "direction" property; a missing value or one other than asc or desc keeps the
     * current value.
     */
    protected Sort.Direction direction = Sort.Direction.ASC;
    /**
     * Count flag given to pages built from a plain Pageable.
     */
    protected boolean pageableWithCount = true;

    public Page getPage(Object parameterObject, Pageable pageable) {
        Page page = PageHelper.getLocalPage();
        if (page == null) {
            if (pageable != null) {
                page = Page.of(pageable.getPageNumber(), pageable.getPageSize(), pageableWithCount, pageable.getSort());
                // When the Pageable is itself a Page, its own count flag, lastId and id field name
                // replace the defaults.
                if (pageable instanceof Page) {
                    Page givenPage = (Page) pageable;
                    page.setCount(givenPage.isCount());
                    page.setLastId(givenPage.getLastId());
                    page.setID_NAME(givenPage.getID_NAME());
                }
            }
            // With no bound page and no Pageable, null is returned, which PageHelper.skip treats
            // as no paging.
            if (page == null) {
                return null;
            }
            PageHelper.setLocalPage(page);
        }
        return page;
    }

    /**
     * Copies the page's sort orders, dropping the order on the id field only when a lastId is set.
     * Example: orders on name and _id with a lastId present yield just name.
     */
    private Sort rebuildSort(Page page) {
        Sort sort = page.getSort();
        List<Sort.Order> orders = new ArrayList<>();
        Stream<Sort.Order> orderStream = sort.get();
        orderStream.forEach(order -> {
            if (!Objects.equals(order.getProperty(), page.getID_NAME()) || StringUtil.isEmpty(page.getLastId())) {
                orders.add(order);
            }
        });
        return Sort.by(orders);
    }

    public void setProperties(Properties properties) {
        String direction = properties.getProperty("direction");
        if ("asc".equalsIgnoreCase(direction)) {
            this.direction = Sort.Direction.ASC;
        } else if ("desc".equalsIgnoreCase(direction)) {
            this.direction = Sort.Direction.DESC;
        }
        String pageableWithCount = properties.getProperty("pageableWithCount");
        if (pageableWithCount != null) {
            // Any value other than "true", ignoring case, parses to false.
            this.pageableWithCount = Boolean.parseBoolean(pageableWithCount);
        }
    }

    public boolean isPageableWithCount() {
        return pageableWithCount;
    }

    public void setPageableWithCount(boolean pageableWithCount) {
        this.pageableWithCount = pageableWithCount;
    }

    public Sort.Direction getDirection() {
        return direction;
    }

    public void setDirection(Sort.Direction direction) {
        this.direction = direction;
    }

}
