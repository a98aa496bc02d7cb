package com.github.brarotia.example;

import com.github.brarotia.mongo.common.MongoDao;

/**
 * Finds, inserts, updates, deletes and pages books: MongoDao brings all the methods.
 */
public interface BookDao extends MongoDao<Book, String> {
}
