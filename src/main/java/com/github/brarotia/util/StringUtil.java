package com.github.brarotia.util;

import java.util.Collection;

/**
 * String helpers shared by the parts of the library.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null and for a value whose text is empty; any other object counts as present.
     */
    public static boolean isEmpty(Object object) {
        return object == null || "".equals(object.toString());
    }

    public static boolean hasText(String str) {
        return str != null && !str.isBlank();
    }

    public static String appendStrs(String... strs) {
        StringBuilder builder = new StringBuilder();
        for (String str : strs) {
            builder.append(str);
        }
        return builder.toString();
    }

    /**
     * Joins the names with commas, e.g. the parameter class names of a statement id.
     */
    public static String concat(String[] strs) {
        return String.join(",", strs);
    }

    public static String[] toStringArray(Collection<String> collection) {
        return collection.toArray(new String[0]);
    }
}
