/*
 * Derives a command template from the parameter names and types given by ParamNameResolver and
 * from the operation type of the statement built from the builder. Each #{...} placeholder names
 * the value to fill in. A type whose lowercased simple name is a TypeAliasRegistry key is matched
 * as a field value. Any other type is placed whole or under $or. An aggregate operation with any
 * parameters is rejected.
 */
package com.github.brarotia.mongo.parsing;

import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.exception.MongoDaoException;
import com.github.brarotia.mongo.mapping.DynamicCommand;
import com.github.brarotia.mongo.mapping.TypeAliasRegistry;
import com.github.brarotia.mongo.reflection.ParamNameResolver;
import com.github.brarotia.util.StringUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.core.ResolvableType;

public final class DynamicCommandParser {

    /**
     * One registry is shared by every parser instance, and only its alias keys are read.
     */
    private static final TypeAliasRegistry typeAliasRegistry = new TypeAliasRegistry();
    private final ParamNameResolver resolver;
    private final MongoDaoStatement ms;

    public DynamicCommandParser(ParamNameResolver resolver, MongoDaoStatement.Builder builder) {
        this.resolver = resolver;
        // The builder is built once here; parser() reads only the operation type.
        this.ms = builder.build();
    }

    /**
     * 解析参数构造动态命令
     *
     * @return DynamicCommand
     */
    public DynamicCommand parser() {
        String dynamicCommandStr = "";
        String[] names = resolver.getNames();
        // With no parameters, an aggregate operation gets the empty pipeline "[]" and any other
        // operation gets the empty document "{}".
        if (names.length == 0) {
            if (ms.getOperationType() == OperationType.AGGREGATE) {
                dynamicCommandStr = "[]";
            } else {
                dynamicCommandStr = "{}";
            }
        } else if (names.length > 1 && ms.getOperationType() != OperationType.AGGREGATE) {
            dynamicCommandStr = StringUtil.appendStrs(dynamicCommandStr, "{");
            for (int i = 0; i < names.length; i++) {
                if (i == 0) {
                    dynamicCommandStr = StringUtil.appendStrs(dynamicCommandStr, "'", names[i], "': #{", names[i], "}");
                } else {
                    dynamicCommandStr = StringUtil.appendStrs(dynamicCommandStr, ", '", names[i], "': #{", names[i], "}");
                }
            }
            dynamicCommandStr = StringUtil.appendStrs(dynamicCommandStr, "}");
        } else if (names.length == 1 && ms.getOperationType() != OperationType.AGGREGATE){
            // The order of checks matters: List is tested before Collection because every List is
            // also a Collection, and the two branches use different placeholders.
            Class parameterType = resolver.getResolvableType(0).resolve();
            if (List.class.isAssignableFrom(parameterType)) {
                ResolvableType resolvableType = resolver.getResolvableType(0);
                Class<?> elementType = null;
                // A raw List has no generics, so elementType stays null and the $or form is
                // chosen.
                if (resolvableType.hasGenerics()) {
                    elementType = resolvableType.getGeneric(0).resolve();
                }
                // If String's key "string" were registered, a List<String> named ids would give
                // {'ids': {'$in': #{list}}}; otherwise the list elements go under $or.
                if (elementType != null && !Object.class.equals(elementType) && typeAliasRegistry.getTypeAliases().containsKey(elementType.getSimpleName().toLowerCase())) {
                    dynamicCommandStr = StringUtil.appendStrs("{'", names[0], "': {'$in': #{list}}}");
                } else {
                    dynamicCommandStr = StringUtil.appendStrs("{$or: #{list}}");
                }
            } else if (Collection.class.isAssignableFrom(parameterType)) {
                ResolvableType resolvableType = resolver.getResolvableType(0);
                Class<?> elementType = null;
                if (resolvableType.hasGenerics()) {
                    elementType = resolvableType.getGeneric(0).resolve();
                }
                if (elementType != null && !Object.class.equals(elementType) && typeAliasRegistry.getTypeAliases().containsKey(elementType.getSimpleName().toLowerCase())) {
                    dynamicCommandStr = StringUtil.appendStrs("{'", names[0], "': {'$in': #{collection}}}");
                } else {
                    dynamicCommandStr = StringUtil.appendStrs("{$or: #{collection}}");
                }
            } else if (parameterType.isArray()) {
                ResolvableType resolvableType = resolver.getResolvableType(0);
                // An array always has a component type, so no null check is needed; a primitive
                // array such as int[] is looked up as "int".
                Class<?> elementType = resolvableType.getComponentType().resolve();
                if (!Object.class.equals(elementType) && typeAliasRegistry.getTypeAliases().containsKey(elementType.getSimpleName().toLowerCase())) {
                    dynamicCommandStr = StringUtil.appendStrs("{'", names[0], "': {'$in': #{array}}}");
                } else {
                    dynamicCommandStr = StringUtil.appendStrs("{$or: #{array}}");
                }
            } else if (Map.class.isAssignableFrom(parameterType)) {
                // A Map is used whole through "@value", the key under which ParameterHolder stores
                // the raw parameter object.
                dynamicCommandStr = StringUtil.appendStrs("#{@value}");
            } else if (!Object.class.equals(parameterType) && typeAliasRegistry.getTypeAliases().containsKey(parameterType.getSimpleName().toLowerCase())) {
                dynamicCommandStr = StringUtil.appendStrs("{'", names[0], "': #{", names[0], "}}");
            } else {
                dynamicCommandStr = StringUtil.appendStrs("#{@value}");
            }
        } else {
            /* names.length > 1 && ms.getOperationType() == OperationType.AGGREGATE; 或者 names.length == 1 && ms.getOperationType() == OperationType.AGGREGATE; */
            throw new MongoDaoException("can't parse dynamic command by param names in method, please add @Query or @Pipeline");
        }
        // Every branch that reaches here sets a non-empty string, so the constructor's "{}"
        // default does not apply.
        return new DynamicCommand(dynamicCommandStr);
    }

}
