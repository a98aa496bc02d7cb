package com.github.brarotia.mongo.reflection;

import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.impl.DefaultMongoSession;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.springframework.core.ResolvableType;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.query.Param;

/**
 * Names and types of a DAO method's parameters. Pageable and Function parameters carry paging and
 * conversion, so they are not named.
 */
public class ParamNameResolver {

    /**
     * Index in the method's parameters of each named parameter.
     */
    private final List<Integer> indexes = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<ResolvableType> types = new ArrayList<>();
    private final String[] methodClassNames;
    private final boolean hasParamAnnotation;

    public ParamNameResolver(Configuration configuration, Method method, Class<?> daoInterface) {
        Parameter[] parameters = method.getParameters();
        methodClassNames = new String[parameters.length];
        boolean annotated = false;
        for (int i = 0; i < parameters.length; i++) {
            // generics resolve against the DAO interface: find(T) in a MongoDao<User, String> takes a User
            ResolvableType type = ResolvableType.forMethodParameter(method, i, daoInterface);
            Class<?> resolved = type.resolve(Object.class);
            methodClassNames[i] = resolved.getName();
            if (Pageable.class.isAssignableFrom(resolved) || Function.class.isAssignableFrom(resolved)) {
                continue;
            }
            Param param = parameters[i].getAnnotation(Param.class);
            annotated |= param != null;
            indexes.add(i);
            names.add(param != null ? param.value() : parameters[i].getName());
            types.add(type);
        }
        hasParamAnnotation = annotated;
    }

    public String[] getNames() {
        return names.toArray(new String[0]);
    }

    public String[] getMethodClassNames() {
        return methodClassNames;
    }

    /**
     * @param index index among the named parameters
     */
    public ResolvableType getResolvableType(int index) {
        return types.get(index);
    }

    /**
     * No named parameter gives null, a single one without @Param the argument itself, otherwise a
     * map of names to arguments.
     */
    public Object getNamedParams(Object[] args) {
        if (args == null || names.isEmpty()) {
            return null;
        }
        if (names.size() == 1 && !hasParamAnnotation) {
            return args[indexes.get(0)];
        }
        ParamMap<Object> param = new ParamMap<>();
        for (int i = 0; i < names.size(); i++) {
            param.put(names.get(i), args[indexes.get(i)]);
        }
        return param;
    }

    public static class ParamMap<V> extends DefaultMongoSession.StrictMap<V> {
        private static final long serialVersionUID = -2212268410512043556L;
    }
}
