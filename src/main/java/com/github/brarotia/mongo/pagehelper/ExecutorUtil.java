/*
 * Builds and runs the paged query for a statement, using the Page bound to the current thread
 * through PageHelper. Without a lastId it pages by skip and limit. With a lastId, on any page
 * after the first, it pages by key: it adds a greater-than or less-than condition on the id field
 * and sorts by it, so the next page begins after the last document seen. The shorter overloads
 * fill in the default converter, no lastId and ascending direction. When no page is bound, the
 * query runs unpaged and the result is wrapped in a new uncounted page.
 */
package com.github.brarotia.mongo.pagehelper;

import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.executor.Executor;
import com.github.brarotia.util.StringUtil;

import java.util.List;
import java.util.function.Function;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ExecutorUtil {
    /**
     * Page numbers are zero-based, as in Spring's PageRequest.
     */
    public static final int FIRST_PAGE_NUM = 0;
    /**
     * MongoDB's primary key field; lastId values compared against it are converted to ObjectId.
     */
    public static final String ID = "_id";

    private ExecutorUtil() {
    }

    public static <T> Page<T> pageQuery(Executor executor, MongoDaoStatement ms, Object parameter, Pageable pageable) {
        return pageQuery(executor, ms, parameter, pageable, Executor.DEFAULT_CONVERTER);
    }

    public static <T, R> Page<R> pageQuery(Executor executor, MongoDaoStatement ms, Object parameter, Pageable pageable, Function<T, R> converter) {
        return pageQuery(executor, ms, parameter, pageable, converter, null, Sort.Direction.ASC);
    }

    public static <T, R> Page<R> pageQuery(Executor executor, MongoDaoStatement ms, Object parameter, Pageable pageable, Function<T, R> converter, Sort.Direction direction) {
        return pageQuery(executor, ms, parameter, pageable, converter, null, direction);
    }

    public static <T, R> Page<R> pageQuery(Executor executor, MongoDaoStatement ms, Object parameter, Pageable pageable, Function<T, R> converter, String lastId) {
        return pageQuery(executor, ms, parameter, pageable, converter, lastId, Sort.Direction.ASC);
    }

    public static <T, R> Page<R> pageQuery(Executor executor, MongoDaoStatement ms, Object parameter, Pageable pageable, Function<T, R> converter, Object lastId, Sort.Direction direction) {
        Page<R> page = PageHelper.getLocalPage();
        List result;
        if (page != null) {
            Query query = ms.getQuery(parameter);
            Sort sort = page.getSort();
            // Offset paging applies when neither the bound page nor the argument carries a lastId.
            // Example: pageSize 10 and pageNumber 3 give skip 30 and limit 10.
            if (StringUtil.isEmpty(page.getLastId()) && StringUtil.isEmpty(lastId)) {
                int skip = page.getPageSize() * page.getPageNumber();
                query.skip(skip).limit(page.getPageSize());
            } else {
                // On page 0 no id condition is added, so the first page of a keyset scan starts at
                // the beginning of the sorted results.
                if (page.getPageNumber() != FIRST_PAGE_NUM) {
                    Criteria criteria = new Criteria();
                    // The page's own ID_NAME and lastId take precedence over the lastId argument.
                    if (!StringUtil.isEmpty(page.getID_NAME()) && !StringUtil.isEmpty(page.getLastId())) {
                        String idField;
                        Object idValue;
                        // For _id, matched case-insensitively, the lastId must be a String in
                        // ObjectId hex form; any other field is compared against the raw value.
                        if (ID.equalsIgnoreCase(page.getID_NAME())) {
                            idField = ID;
                            idValue = new ObjectId((String) page.getLastId());
                        } else {
                            idField = page.getID_NAME();
                            idValue = page.getLastId();
                        }
                        // ASC selects ids greater than the last one and DESC smaller ones; the
                        // same direction is appended to the sort so documents come back in key
                        // order.
                        switch (direction) {
                            case ASC:
                                criteria.and(idField).gt(idValue);
                                break;
                            case DESC:
                                criteria.and(idField).lt(idValue);
                                break;
                        }
                        sort = sort.and(Sort.by(direction, page.getID_NAME()));
                        query.addCriteria(criteria);
                    } else if (!StringUtil.isEmpty(lastId)) {
                        switch (direction) {
                            case ASC:
                                criteria.and(ID).gt(new ObjectId((String) lastId));
                                break;
                            case DESC:
                                criteria.and(ID).lt(new ObjectId((String) lastId));
                                break;
                        }
                        sort = sort.and(Sort.by(direction, ID));
                        query.addCriteria(criteria);
                    }
                }
                // query.with(page) sets the page's offset skip and limit and its sort, so skip is
                // reset to 0 afterwards: in keyset mode the criteria, not an offset, select the
                // page.
                query.with(page);
                query.with(sort);
                query.skip(0);
                query.limit(page.getPageSize());
            }
            // The built query is passed as the parameter, and the thread-bound page as the
            // Pageable.
            result = executor.find(ms, query, page, converter);
        } else {
            result = executor.find(ms, parameter, pageable, converter);
            // no page is bound: the result is handed back in an uncounted page of its own
            page = Page.of(FIRST_PAGE_NUM, Integer.MAX_VALUE, false);
        }
        // setResult returns the same page, so the caller gets the thread-bound Page, or the new
        // one, with its result filled in.
        return page.setResult(result);
    }
}
