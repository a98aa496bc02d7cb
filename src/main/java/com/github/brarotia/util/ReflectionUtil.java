package com.github.brarotia.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Reflection helpers for reading annotation members and setting declared fields.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Calls the public no-argument method {@code name} of {@code clazz} on the target and casts the
     * result to the return type; any failure is thrown to the caller.
     */
    public static Object invokeMethod(Class<?> clazz, String name, Object target, Class<?> returnType)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object value = clazz.getMethod(name).invoke(target);
        return returnType.isPrimitive() ? value : returnType.cast(value);
    }

    /**
     * Sets a field declared by the object's class or one of its superclasses, final ones included.
     */
    public static void setProperty(Object object, String fieldName, Object value) throws IllegalAccessException {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(object, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalAccessException("no field " + fieldName + " in " + object.getClass().getName());
    }
}
