/*
 * Static entry points that bind a Page to the current thread before a query, for the paging hooks
 * and ExecutorUtil to pick up. Each startPage and offsetPage variant builds the page, stores it in
 * the ThreadLocal and returns it, so the caller can later read the total and result from it. The
 * page stays bound until clearPage or Page.close removes it.
 */
package com.github.brarotia.mongo.pagehelper;

import org.springframework.data.domain.Sort;

public abstract class PageMethod {
    /**
     * One page per thread; binding a new page replaces the earlier one.
     */
    protected static final ThreadLocal<Page> LOCAL_PAGE = new ThreadLocal<>();
    /**
     * Count flag for the overloads without a count argument; static and changeable, so it applies
     * to every thread.
     */
    protected static boolean DEFAULT_COUNT = true;

    protected static void setLocalPage(Page page) {
        LOCAL_PAGE.set(page);
    }

    public static <T> Page<T> getLocalPage() {
        return LOCAL_PAGE.get();
    }

    public static void clearPage() {
        LOCAL_PAGE.remove();
    }

    public static <T> Page<T> startPage(PageObject pageObject, Object params) {
        // The PageObject decides how the page is derived from params, and whatever it returns,
        // including null, is bound.
        Page<T> page = pageObject.getPageFromObject(params);
        setLocalPage(page);
        return page;
    }

    public static <T> Page<T> startPage(int pageNum, int pageSize) {
        return startPage(pageNum, pageSize, DEFAULT_COUNT);
    }

    public static <T> Page<T> startPage(int pageNum, int pageSize, boolean count) {
        return startPage(pageNum, pageSize, count, Sort.unsorted());
    }

    public static <T> Page<T> startPage(int pageNum, int pageSize, Sort sort) {
        return startPage(pageNum, pageSize, DEFAULT_COUNT, sort);
    }

    /**
     * Unsorted; a non-empty lastId switches ExecutorUtil to keyset paging after the first page.
     */
    public static <T> Page<T> startPage(int pageNum, int pageSize, Object lastId) {
        return startPage(pageNum, pageSize, true, lastId);
    }

    public static <T> Page<T> startPage(int pageNum, int pageSize, boolean count, Object lastId) {
        Page page = startPage(pageNum, pageSize, count, Sort.unsorted());
        page.setLastId(lastId);
        return page;
    }

    public static <T> Page<T> startPage(int pageNum, int pageSize, boolean count, Sort sort) {
        Page<T> page = Page.of(pageNum, pageSize, count, sort);
        setLocalPage(page);
        return page;
    }

    /**
     * Takes a skip and limit rather than a page number; Page.of(int[], boolean) rounds the skip to
     * a page boundary.
     */
    public static <T> Page<T> offsetPage(int skip, int limit) {
        return offsetPage(skip, limit, DEFAULT_COUNT);
    }

    public static <T> Page<T> offsetPage(int skip, int limit, boolean count) {
        Page<T> page = Page.of(new int[]{skip, limit}, count);
        setLocalPage(page);
        return page;
    }
}
