/*
 * Builds a Page from an arbitrary parameter object; PageMethod.startPage binds the returned page.
 */
package com.github.brarotia.mongo.pagehelper;

public interface PageObject {
    <T> Page<T> getPageFromObject(Object paramObject);
}
