package com.github.brarotia.mongo.common;

/**
 * 仅仅作为一个标识
 */
public interface Marker {
}
