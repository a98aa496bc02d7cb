/*
 * Converts a Map into an object of the requested target type for a Spring conversion service. It
 * creates the target with its no-argument constructor and copies each map entry onto the property
 * of the same name through a BeanWrapper.
 */
package com.github.brarotia.mongo.support;

import com.github.brarotia.util.BeanWrapperUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;

public class MapToObjectConverter implements ConditionalGenericConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MapToObjectConverter.class);

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        // only the source is checked: any Map may be converted
        return Map.class.isAssignableFrom(sourceType.getObjectType());
    }

    /**
     * Registered as Map to Object, so any Map-to-class request reaches matches.
     */
    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        Set<ConvertiblePair> convertiblePairs = new HashSet<>();
        convertiblePairs.add(new ConvertiblePair(Map.class, Object.class));
        return convertiblePairs;
    }

    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        try {
            // The target class needs an accessible no-argument constructor; an interface, an
            // abstract class or a failing constructor ends in the catch below.
            Object target = targetType.getObjectType().newInstance();
            BeanWrapper beanWrapper = BeanWrapperUtil.initBeanWrapper(target);
            beanWrapper.setPropertyValues((Map)source);
            return target;
        } catch (Exception e) {
            LOGGER.error(e.toString());
            // the conversion service reports it as a ConversionFailedException
            throw new IllegalArgumentException(e.toString(), e);
        }
    }
}
