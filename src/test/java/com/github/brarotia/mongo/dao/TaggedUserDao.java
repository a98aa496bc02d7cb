/*
 * A User DAO with String keys that also extends the TaggedDao marker.
 */
package com.github.brarotia.mongo.dao;

import com.github.brarotia.mongo.User;
import com.github.brarotia.mongo.common.MongoDao;

import org.springframework.stereotype.Repository;

@Repository
public interface TaggedUserDao extends MongoDao<User, String>, TaggedDao {
}
