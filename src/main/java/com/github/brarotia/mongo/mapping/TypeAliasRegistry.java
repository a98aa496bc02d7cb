/*
 * Builds, once per instance, a lookup from lower-cased simple class name to class for a fixed set
 * of wrapper, primitive, date, big-number, Object and ObjectId types, and hands out the map
 * itself.
 */
package com.github.brarotia.mongo.mapping;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * The simple value types, keyed by their lower-cased simple name.
 */
public class TypeAliasRegistry {

    private final Map<String, Class<?>> typeAliases = new HashMap<>();

    public TypeAliasRegistry() {
        Class<?>[] types = {String.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
                Double.class, Boolean.class, Character.class, byte.class, short.class, int.class, long.class,
                float.class, double.class, boolean.class, char.class, Date.class, BigDecimal.class,
                BigInteger.class, Object.class, ObjectId.class};
        for (Class<?> type : types) {
            // putIfAbsent keeps the first type per key, so wrappers listed before primitives win:
            // "Long" and "long" both lower to "long", which maps to Long.class; only int and char
            // keep their primitive.
            typeAliases.putIfAbsent(type.getSimpleName().toLowerCase(), type);
        }
    }

    public Map<String, Class<?>> getTypeAliases() {
        return typeAliases;
    }
}
