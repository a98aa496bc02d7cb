/*
 * Extends Spring's PageRequest with this library's paging state: whether to count, the total and
 * number of pages, the rows covered and the result list. For keyset paging it also holds the id
 * field name and the last id seen. The static of factories normalize their input before
 * construction, then compute startRow and endRow from the offset. Closing a Page clears the page
 * bound to the current thread, so it can wrap a query in try-with-resources.
 */
package com.github.brarotia.mongo.pagehelper;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class Page<T> extends PageRequest implements Closeable {
    private static final long serialVersionUID = -1376111841926300921L;
    /**
     * Field that lastId refers to; "_id" unless set.
     */
    private String ID_NAME = "_id";
    /**
     * Last id seen on the previous page; when non-empty, ExecutorUtil pages by key instead of by
     * offset.
     */
    private Object lastId;
    private long startRow;
    private long endRow;
    /**
     * When false, the interceptor runs no count query and afterPage sets total to -1.
     */
    private boolean count = true;
    private long total;
    private int pages;
    private List<T> result = new ArrayList<>(0);

    private Page(int pageNum, int pageSize, Sort sort) {
        super(pageNum, pageSize, sort);
    }

    public static Page of(int[] offset, boolean count) {
        return of(offset, count, Sort.unsorted());
    }

    /**
     * offset[0] is the skip and offset[1] the limit, and the skip is rounded up to a page
     * boundary. Example: skip 25 and limit 10 give ceil(35/10) - 1 = 3, page 3. Skip 0 with limit
     * Integer.MAX_VALUE becomes page 0 of size 1.
     */
    public static Page of(int[] offset, boolean count, Sort sort) {
        int pageNum = 0;
        int pageSize;
        if (offset[0] == 0 && offset[1] == Integer.MAX_VALUE) {
            pageSize = 1;
        } else {
            pageSize = offset[1];
            pageNum = offset[1] != 0 ? (int) (Math.ceil(((double) (offset[0]) + offset[1]) / offset[1]) - 1) : 0;
        }
        return of(pageNum, pageSize, count, sort);
    }

    public static Page of(int pageNum, int pageSize) {
        return of(pageNum, pageSize, true, Sort.unsorted());
    }

    public static Page of(int pageNum, int pageSize, boolean count) {
        return of(pageNum, pageSize, count, Sort.unsorted());
    }

    public static Page of(int pageNum, int pageSize, Sort sort) {
        return of(pageNum, pageSize, true, sort);
    }

    public static Page of(int pageNum, int pageSize, Object lastId) {
        return of(pageNum, pageSize, true, lastId);
    }

    public static Page of(int pageNum, int pageSize, boolean count, Object lastId) {
        Page page = of(pageNum, pageSize, count, Sort.unsorted());
        page.setLastId(lastId);
        return page;
    }

    /**
     * Page 0 with size Integer.MAX_VALUE is turned into size 1, the same rule as the offset form.
     */
    public static Page of(int pageNum, int pageSize, boolean count, Sort sort) {
        int realPageNum = 0;
        int realPageSize;
        if (pageNum == 0 && pageSize == Integer.MAX_VALUE) {
            realPageSize = 1;
        } else {
            realPageSize = pageSize;
            realPageNum = pageNum;
        }
        Page page = new Page(realPageNum, realPageSize, sort);
        page.setCount(count);
        page.calculateStartAndEndRow();
        return page;
    }

    /**
     * startRow is PageRequest's offset, pageNumber times pageSize, and endRow lies one past the
     * last row. Example: page 2 with size 10 gives rows 20 up to 30.
     */
    private Page<T> calculateStartAndEndRow() {
        this.startRow = this.getOffset();
        this.endRow = this.startRow + this.getPageSize();
        return this;
    }

    public String getID_NAME() {
        return ID_NAME;
    }

    public Page<T> setID_NAME(String ID_NAME) {
        this.ID_NAME = ID_NAME;
        return this;
    }

    public Object getLastId() {
        return lastId;
    }

    public Page<T> setLastId(Object lastId) {
        this.lastId = lastId;
        return this;
    }

    public List<T> getResult() {
        return result;
    }

    public Page<T> setResult(List<T> result) {
        this.result = result;
        return this;
    }

    public boolean isCount() {
        return count;
    }

    public Page<T> setCount(boolean count) {
        this.count = count;
        return this;
    }

    public long getStartRow() {
        return startRow;
    }

    public Page<T> setStartRow(long startRow) {
        this.startRow = startRow;
        return this;
    }

    public long getEndRow() {
        return endRow;
    }

    public Page<T> setEndRow(long endRow) {
        this.endRow = endRow;
        return this;
    }

    public long getTotal() {
        return total;
    }

    public Page<T> setTotal(long total) {
        this.total = total;
        // A total of -1 marks an uncounted page and fixes pages at 1, returning before the range
        // check.
        if (total == -1) {
            this.pages = 1;
            return this;
        } else if (this.getPageSize() > 0) {
            // Ceiling division. Example: total 25 and size 10 give 2 + 1 = 3 pages.
            this.pages = (int) (total / this.getPageSize() + ((total % this.getPageSize() == 0) ? 0 : 1));
        } else {
            this.pages = 0;
        }
        // When the page number is past the last page, a new Page is returned whose page number is
        // the last one, pages - 1. This object keeps its old number, so only the returned value
        // reflects the change.
        if (this.getPageNumber() >= this.pages) {
            if (this.pages != 0) {
                return of(pages - 1, this.getPageSize(), this.isCount(), this.getSort())
                        .setPages(pages).setTotal(total)
                        .setID_NAME(getID_NAME()).setLastId(getLastId())
                        .setResult(getResult()).calculateStartAndEndRow();
            }
            return this;
        }
        return this;
    }

    public int getPages() {
        return pages;
    }

    public Page<T> setPages(int pages) {
        this.pages = pages;
        return this;
    }

    /**
     * Wraps the result, this page as the Pageable, and the total into a Spring PageImpl.
     */
    public PageInfo<T> toPageInfo() {
        return new PageInfo<>(this.getResult(), this, this.getTotal());
    }

    @Override
    public void close() throws IOException {
        PageHelper.clearPage();
    }
}
