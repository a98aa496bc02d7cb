/*
 * Map subtype with no members of its own.
 */
package com.github.brarotia.mongo.entity;

import java.util.HashMap;

public class Bson extends HashMap {
}
