package com.github.brarotia.mongo.builder.annotation;

import java.lang.reflect.Method;

/**
 * A DAO method whose statement could not be built yet; resolve builds it again.
 */
public class MethodResolver {
    private final MongoDaoAnnotationBuilder annotationBuilder;
    private final Method method;

    public MethodResolver(MongoDaoAnnotationBuilder annotationBuilder, Method method) {
        this.annotationBuilder = annotationBuilder;
        this.method = method;
    }

    public void resolve() {
        annotationBuilder.parseStatement(method);
    }
}
