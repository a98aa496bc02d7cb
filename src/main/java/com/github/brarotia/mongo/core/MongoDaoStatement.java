/*
 * Holds the prepared description of one DAO method: its id, operation type, command source,
 * projection, sort, update and aggregate settings. It turns call arguments into Mongo query and
 * update objects. getBoundCommand resolves the command text, getQuery wraps that text in a
 * BasicQuery with projection and sort, and getUpdate turns an entity into set operations via
 * Jackson. Instances are filled field by field through the nested Builder. The entity class can be
 * left unset and is then looked up from the Configuration by id, so id and configuration must be
 * set before getEntityClass or getUpdate run.
 */
package com.github.brarotia.mongo.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.brarotia.mongo.command.CommandSource;
import com.github.brarotia.mongo.command.DynamicCommandBuilder;
import com.github.brarotia.mongo.command.DynamicCommandSource;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.exception.BindingException;
import com.github.brarotia.mongo.exception.InvalidParamException;
import com.github.brarotia.mongo.mapping.AggregateInfo;
import com.github.brarotia.mongo.mapping.BoundCommand;
import com.github.brarotia.mongo.mapping.ParameterHolder;
import com.github.brarotia.mongo.mapping.UpdateInfo;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.impl.DefaultMongoSession;
import com.github.brarotia.util.ReflectionUtil;
import com.github.brarotia.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public final class MongoDaoStatement {

    private static Logger logger = LoggerFactory.getLogger(MongoDaoStatement.class);

    /**
     * Key of this statement in the Configuration, also used to look up the entity class lazily.
     */
    private String id;

    private Configuration configuration;

    /**
     * Names of the DAO method's parameters; a length of exactly one, together with a dynamic
     * command source, selects the special single-argument path in getBoundCommand.
     */
    private String[] paramNames;

    private OperationType operationType;

    private String methodName;

    private CommandSource commandSource;

    /**
     * JSON projection handed to BasicQuery only when it has text; otherwise all fields are
     * returned.
     */
    private String returnFields;

    /**
     * JSON sort document parsed with Document.parse in getQuery; null or blank means no sort is
     * applied.
     */
    private String sortFields;

    private UpdateInfo updateInfo;

    private AggregateInfo aggregateInfo;

    private boolean hasCommandAnnotation;

    private Class<?> implementationClass;
    /**
     * May stay null after building; getEntityClass fills it from the configuration on first use.
     */
    private Class<?> entityClass;

    // 默认为有序
    private BulkOperations.BulkMode bulkMode = BulkOperations.BulkMode.ORDERED;

    /**
     * Package-private, so code outside this package must create instances through Builder.
     */
    MongoDaoStatement() {}

    public String getId() {
        return id;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getMethodName() {
        return methodName;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public CommandSource getCommandSource() {
        return commandSource;
    }

    public String[] getParamNames() {
        return paramNames;
    }

    public String getReturnFields() {
        return returnFields;
    }

    public String getSortFields() {
        return sortFields;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public boolean hasCommandAnnotation() {
        return hasCommandAnnotation;
    }

    public AggregateInfo getAggregateInfo() {
        return aggregateInfo;
    }

    /**
     * Caches the class found by id. If the configuration lookup yields null, the field stays null
     * and every later call looks it up again.
     */
    public Class<?> getEntityClass() {
        if (entityClass != null) {
            return entityClass;
        }
        if (entityClass == null) {
            entityClass = configuration.getEntityClass(id);
        }
        return entityClass;
    }

    public BulkOperations.BulkMode getBulkMode() {
        return bulkMode;
    }

    public Class<?> getImplementationClass() {
        return implementationClass;
    }

    /**
     * Returns the command bound to the call arguments. In the single plain argument case the
     * dynamic template is re-parsed for each call against a holder built from that argument; all
     * other cases bind the stored command source directly.
     */
    public BoundCommand getBoundCommand(Object parameterObject) {
        /*
         * 动态命令参数合法性校验
         * 1.当此dao接口方法只有一个参数时,且为非@Param注解写法
         * 2.入参类型不为StrictMap，表明该入参不是只有一个@Param注解的接口方法类型的入参，同时包含普通入参和命令上下文扩展入参(ParmaObject源为单个入参的时候)
         * 3.CommandSource为动态命令来源类型
         */
        if (getParamNames().length == 1 && !(parameterObject instanceof DefaultMongoSession.StrictMap)
                && commandSource instanceof DynamicCommandSource) {
            // The lone argument is exposed under its one parameter name, both as an additional
            // parameter and as a context variable. Example: for find(String name) called with
            // "bob", the template can refer to name and get "bob".
            ParameterHolder parameterHolder = new ParameterHolder(configuration, parameterObject);
            parameterHolder.setAdditionalParameter(getParamNames()[0], parameterObject);
            parameterHolder.setContextVariable(getParamNames()[0], parameterObject);
            DynamicCommandBuilder builder = new DynamicCommandBuilder(configuration);
            // The local commandSource shadows the field; the bound command comes from this freshly
            // parsed source, not from the stored one.
            CommandSource commandSource = builder.parse(((DynamicCommandSource) this.commandSource)
                    .getDynamicCommand().getDynamicCommand(), parameterHolder);
            BoundCommand boundCommand = commandSource.getBoundCommand(parameterObject);
            try {
                // Puts the holder into the bound command's parameterHolder field by reflection; if
                // access is refused, only a warning is logged and the command is returned without
                // it.
                ReflectionUtil.setProperty(boundCommand,"parameterHolder",parameterHolder);
            } catch (IllegalAccessException  e) {
                logger.warn("can't set property parameterHolder, {}",e);
            }
            return boundCommand;
        }
        return commandSource.getBoundCommand(parameterObject);
    }

    /**
     * A Query parameter is copied, so that paging the call leaves the caller's Query as it was;
     * otherwise the bound command is the filter, with the statement's return fields and sort.
     */
    public Query getQuery(Object parameterObject) {
        if (parameterObject instanceof Query) {
            return Query.of((Query) parameterObject);
        }
        String command = getBoundCommand(parameterObject).getCommand();
        // Example: command {"age":{"$gt":18}} with returnFields {"name":1} gives a query that
        // filters on age and returns name plus Mongo's default _id.
        BasicQuery query = StringUtil.hasText(returnFields) ? new BasicQuery(command, returnFields) : new BasicQuery(command);
        if (StringUtil.hasText(sortFields)) {
            // Document.parse throws on malformed JSON, so a bad sortFields shows up only when a
            // query is first built from this statement.
            query.setSortObject(Document.parse(sortFields));
        }
        return query;
    }
    /**
     * currently entityClass，入参为实体类; update(Pojo entity)
     *
     * @param param 待构造的方法入参
     * @return
     */
    public Update getUpdate(Object param) {
        // Only an argument whose runtime class equals the entity class exactly is accepted;
        // subclasses and null go to InvalidParamException.
        if (isEntityClass(param)) {
            // The entity is serialised to JSON and read back as a Map, so keys and values follow
            // Jackson's naming and conversion, and nested objects become nested maps.
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> updateMap;
            try {
                // With nullable set, null properties stay in the map and become explicit sets to
                // null. Otherwise they are dropped, so those fields are left as they are in the
                // stored document.
                if (getUpdateInfo().isNullable()) {
                    objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
                    String json = objectMapper.writeValueAsString(param);
                    updateMap = objectMapper.readValue(json, Map.class);
                } else {
                    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    String json = objectMapper.writeValueAsString(param);
                    updateMap = objectMapper.readValue(json, Map.class);
                }
            } catch (IOException e) {
                throw new BindingException("build update failed ! " + e.getMessage());
            }
            // A non-empty updateFields list limits the update to those names, and names absent
            // from the map are skipped. Example: fields [name, age] and entity {name:"a",
            // age:null, city:"x"} keep only name when not nullable, and name plus age=null when
            // nullable. city is dropped either way.
            if (getUpdateInfo().getUpdateFields().length > 0) {
                Map<String, Object> selectedUpdateMap = new HashMap<String, Object>();
                for (int i = 0; i < getUpdateInfo().getUpdateFields().length; i++) {
                    String name = getUpdateInfo().getUpdateFields()[i];
                    if (getUpdateInfo().isNullable() ? updateMap.containsKey(name) : updateMap.get(name) != null) {
                        selectedUpdateMap.put(name, updateMap.get(name));
                    }
                }
                return buildUpdate(selectedUpdateMap);
            }
            return buildUpdate(updateMap);

        }
        throw new InvalidParamException("param type must be " + getEntityClass().getName());
    }

    private boolean isEntityClass(Object parameterObject) {
        // null is compared as Object.class, so it matches only when the entity class is Object
        // itself.
        Class<?> parameterType = parameterObject == null ? Object.class : parameterObject.getClass();
        if (Objects.equals(parameterType, getEntityClass())) {
            return true;
        }
        return false;
    }
    /**
     * Each map entry becomes a set on its key, with nested maps set as whole values; an empty map
     * gives an Update with no operations.
     */
    private Update buildUpdate(Map<String,Object> o){
        Update localUpdate  = new Update();
        for (Iterator<Map.Entry<String, Object>> iterator = o.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> entry = iterator.next();
            localUpdate.set(entry.getKey(),entry.getValue());
        }
        return localUpdate;
    }

    /**
     * Writes straight into one MongoDaoStatement, and build() returns that same instance, so
     * setters called after build() still change the returned statement.
     */
    public static class Builder {

        private MongoDaoStatement mongoDaoStatement;

        /**
         * Configuration is fixed here because getEntityClass depends on it for its lazy lookup.
         */
        public Builder(Configuration configuration) {
            mongoDaoStatement = new MongoDaoStatement();
            mongoDaoStatement.configuration = configuration;
        }

        public Builder id(String id) {
            mongoDaoStatement.id = id;
            return this;
        }

        public Builder methodName(String methodName) {
            mongoDaoStatement.methodName = methodName;
            return this;
        }

        public Builder operationType(OperationType operationType) {
            mongoDaoStatement.operationType = operationType;
            return this;
        }

        public Builder mongoCommand(CommandSource commandSource) {
            mongoDaoStatement.commandSource = commandSource;
            return this;
        }

        public Builder implementationClass(Class implementationClass) {
            mongoDaoStatement.implementationClass = implementationClass;
            return this;
        }

        public Builder hasCommandAnnotation(boolean hasCommandAnnotation) {
            mongoDaoStatement.hasCommandAnnotation = hasCommandAnnotation;
            return this;
        }

        public Builder paramNames(String[] paramNames) {
            mongoDaoStatement.paramNames = paramNames;
            return this;
        }

        public Builder returnFields(String returnFields) {
            mongoDaoStatement.returnFields = returnFields;
            return this;
        }

        public Builder sortFields(String sortFields) {
            mongoDaoStatement.sortFields = sortFields;
            return this;
        }

        public Builder updateInfo(UpdateInfo updateInfo) {
            mongoDaoStatement.updateInfo = updateInfo;
            return this;
        }

        public Builder aggregeteInfo(AggregateInfo aggregateInfo) {
            mongoDaoStatement.aggregateInfo = aggregateInfo;
            return this;
        }

        public Builder entityClass(Class entityClass) {
            mongoDaoStatement.entityClass = entityClass;
            return this;
        }

        /**
         * Overrides the ORDERED default set on the field.
         */
        public Builder bulkMode(BulkOperations.BulkMode bulkMode) {
            mongoDaoStatement.bulkMode = bulkMode;
            return this;
        }

        public MongoDaoStatement build() {
            return mongoDaoStatement;
        }

    }
}
