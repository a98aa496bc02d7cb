/*
 * Derives a default query template from a method's parameter names and types. It uses the #{...}
 * placeholders that BoundQuery later binds. No parameters give "{}". Several parameters give an
 * equality condition per name. A single parameter gives a template chosen by its type: an $in
 * match for list, collection or array, an equality condition for alias types, and the whole
 * "@value" document otherwise.
 */
package com.github.brarotia.mongo.parsing;

import com.github.brarotia.mongo.entity.DynamicQuery;
import com.github.brarotia.mongo.entity.TypeAliasRegistry;
import com.github.brarotia.mongo.reflection.ParamNameResolver;
import com.github.brarotia.util.StringUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class DynamicQueryParser {

    /**
     * Shared by all instances; consulted only for the alias-type test.
     */
    private static final TypeAliasRegistry typeAliasRegistry = new TypeAliasRegistry();

    private final ParamNameResolver resolver;

    public DynamicQueryParser(ParamNameResolver resolver) {
        super();
        this.resolver = resolver;
    }

    public DynamicQuery parser() {
        DynamicQuery dynamicQuery = null;
        String dynamicQueryStr = "";
        String[] names = resolver.getNames();
        if (names.length == 0) {
            dynamicQueryStr = "{}";
        } else if (names.length > 1) {
            // For names a and b, the appended pieces form {'a': #{a}, 'b': #{b}}, with a comma
            // before every entry but the first.
            dynamicQueryStr = StringUtil.appendStrs(dynamicQueryStr, "{");
            for (int i = 0; i < names.length; i++) {
                if (i == 0) {
                    dynamicQueryStr = StringUtil.appendStrs(dynamicQueryStr, "'", names[i], "': #{", names[i], "}");
                } else {
                    dynamicQueryStr = StringUtil.appendStrs(dynamicQueryStr, ", '", names[i], "': #{", names[i], "}");
                }
            }
            dynamicQueryStr = StringUtil.appendStrs(dynamicQueryStr, "}");
        } else {
            // With exactly one name, the first declared parameter type decides the template.
            Class parameterType = (Class)resolver.getParamType().get(0);
            // List must be tested before Collection because a List is also a Collection. The List
            // test makes a List parameter ids produce {'ids': {'$in': #{list}}}.
            if (List.class.isAssignableFrom(parameterType)) {
                dynamicQueryStr = StringUtil.appendStrs("{'", names[0], "': {'$in': #{list}}}");
            } else if (Collection.class.isAssignableFrom(parameterType)) {
                dynamicQueryStr = StringUtil.appendStrs("{'", names[0], "': {'$in': #{collection}}}");
            } else if (parameterType.isArray()) {
                dynamicQueryStr = StringUtil.appendStrs("{'", names[0], "': {'$in': #{array}}}");
            } else if (Map.class.isAssignableFrom(parameterType)) {
                // Map parameters, like the fallback below, are bound as the whole query through
                // "@value".
                dynamicQueryStr = StringUtil.appendStrs("#{@value}");
            } else if (!Object.class.equals(parameterType) &&
                    typeAliasRegistry.getTypeAliases().containsKey(parameterType.getSimpleName().toLowerCase())) {
                // Object itself is excluded, so only named alias types give an equality condition
                // on the parameter's own name.
                dynamicQueryStr = StringUtil.appendStrs("{'", names[0], "': #{", names[0], "}}");
            } else {
                dynamicQueryStr = StringUtil.appendStrs("#{@value}");
            }
        }
        dynamicQuery = new DynamicQuery(dynamicQueryStr);
        return dynamicQuery;
    }
}
