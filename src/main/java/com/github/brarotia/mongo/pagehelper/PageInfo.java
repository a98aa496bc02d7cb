/*
 * Spring PageImpl built from a result list, with or without a Pageable and total; Page.toPageInfo
 * uses the first form.
 */
package com.github.brarotia.mongo.pagehelper;

import java.util.List;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class PageInfo<T> extends PageImpl<T> {
    public PageInfo(List<T> content, Pageable pageable, long total) {
        super(content, pageable, total);
    }

    public PageInfo(List<T> content) {
        super(content);
    }
}
