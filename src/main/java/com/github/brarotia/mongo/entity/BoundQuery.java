/*
 * Builds the per-call parameter view of a Mongo DAO statement from the argument object. The
 * argument's runtime type picks one branch, which fills paramMap with named values and
 * additionalParameters with values keyed "list", "collection", "array" or "@value", the names of
 * the placeholders DynamicQueryParser writes. For statements with a query annotation, it also
 * builds a SpEL context. That context's root is the argument, and each paramMap entry is set on it
 * as a variable. All state is fixed in the constructor, and the getters only expose it.
 */
package com.github.brarotia.mongo.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.reflection.ParamNameResolver;
import com.github.brarotia.mongo.session.impl.DefaultMongoSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class BoundQuery {
    private final DynamicQuery dynamicQuery;

    private final Map<String, Object> paramMap;

    private final Object parameterObject;

    private final Map<String, Object> additionalParameters;

    private final Class<?> parameterType;

    private final String fields;

    /**
     * Used only to test whether the argument type's lower-cased simple name is a registered alias.
     */
    private TypeAliasRegistry typeAliasRegistry = new TypeAliasRegistry();

    /**
     * Stays null unless the statement has a query annotation.
     */
    private EvaluationContext context;

    public BoundQuery(MongoDaoStatement statement, DynamicQuery dynamicQuery, Object parameterObject) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        this.dynamicQuery = dynamicQuery;
        this.parameterObject = parameterObject;
        this.additionalParameters = new HashMap<>();
        // A null argument gets type Object, so the alias branch below is skipped for it.
        this.parameterType = this.parameterObject == null ? Object.class : parameterObject.getClass();
        String[] names = statement.getNames();
        this.fields = statement.getFields();
        if (parameterObject instanceof ParamNameResolver.ParamMap) {
            // The ParamMap instance is used as is, so paramMap and the argument are the same
            // object.
            paramMap = (Map<String, Object>) parameterObject;
        } else if (parameterObject instanceof DefaultMongoSession.StrictMap) {
            this.paramMap = new HashMap<>();
            // Each key found is copied under its own name and also stored under the first
            // parameter name; names must have at least one element. If several keys are present,
            // array overwrites list, which overwrites collection, in paramMap.
            if (((Map) parameterObject).containsKey("collection")) {
                this.additionalParameters.put("collection", ((Map) parameterObject).get("collection"));
                this.paramMap.put(names[0], ((Map) parameterObject).get("collection"));
            }
            if (((Map) parameterObject).containsKey("list")) {
                this.additionalParameters.put("list", ((Map) parameterObject).get("list"));
                this.paramMap.put(names[0], ((Map) parameterObject).get("list"));
            }
            if (((Map) parameterObject).containsKey("array")) {
                this.additionalParameters.put("array", ((Map) parameterObject).get("array"));
                this.paramMap.put(names[0], ((Map) parameterObject).get("array"));
            }
        } else if (parameterObject instanceof Map) {
            // The caller's map itself becomes paramMap, so the put below writes the map into
            // itself under the first name.
            paramMap = (Map<String, Object>) parameterObject;
            if (statement.isHasQueryAnnotation()) {
                paramMap.put(names[0], parameterObject);
            }
            this.additionalParameters.put("@value", parameterObject);
        } else if (parameterType.getName().equals(statement.getEntityClass().getName())) {
            if (statement.isHasQueryAnnotation()) {
                // A JSON round trip keeps null properties. An entity {name: "x", age: null}
                // becomes {name: "x", age: null} plus the entity itself under the first name.
                objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
                String json = objectMapper.writeValueAsString(parameterObject);
                paramMap = objectMapper.readValue(json, Map.class);
                paramMap.put(names[0], parameterObject);
            } else {
                // Without the annotation, null properties are dropped and the JSON text alone is
                // kept under "@value". This value fills the #{@value} template, and paramMap stays
                // empty.
                objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                String json = objectMapper.writeValueAsString(parameterObject);
                paramMap = new HashMap<>();
                additionalParameters.put("@value", json);
            }
        } else if (!Object.class.getName().equals(parameterType.getName()) &&
                typeAliasRegistry.getTypeAliases().containsKey(parameterType.getSimpleName().toLowerCase())) {
            // A registered alias type is bound under the first parameter name, which matches the
            // #{name} template for such types.
            paramMap = new HashMap<>();
            paramMap.put(names[0], parameterObject);
        } else {
            paramMap = new HashMap<>();
        }
        if (statement.isHasQueryAnnotation()) {
            // With the argument as root, an expression can read its properties directly and reach
            // each paramMap value as a variable.
            context = new StandardEvaluationContext(parameterObject);
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                context.setVariable(entry.getKey(), entry.getValue());
            }
        }
    }

    public DynamicQuery getDynamicQuery() {
        return dynamicQuery;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public Object getParameterObject() {
        return parameterObject;
    }

    public Map<String, Object> getAdditionalParameters() {
        return additionalParameters;
    }

    public Class<?> getParameterType() {
        return parameterType;
    }

    /**
     * True when any branch stored a placeholder value.
     */
    public boolean hasAdditionalParameters() {
        return additionalParameters.size() > 0;
    }

    public EvaluationContext getContext() {
        return context;
    }

    public String getFields() {
        return fields;
    }
}
