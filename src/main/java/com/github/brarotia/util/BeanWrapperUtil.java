package com.github.brarotia.util;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public final class BeanWrapperUtil {

    private BeanWrapperUtil() {
    }

    /**
     * A method without parameters has a null parameter object; it gets a wrapper with no readable
     * properties.
     */
    public static BeanWrapper initBeanWrapper(Object object) {
        return new BeanWrapperImpl(object == null ? new Object() : object);
    }
}
