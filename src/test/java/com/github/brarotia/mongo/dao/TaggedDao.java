package com.github.brarotia.mongo.dao;

import com.github.brarotia.mongo.common.Marker;

/**
 * A generic marker DAO: the scanner's marker interface, itself no bean.
 */
public interface TaggedDao extends Marker {
}
