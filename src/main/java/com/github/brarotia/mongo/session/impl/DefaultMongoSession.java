/*
 * Runs named MongoDB statements for callers. Each operation looks up a MongoDaoStatement by its
 * string id in the Configuration and hands it, with the parameter, to the one Executor the session
 * keeps for its whole life. Collection and array parameters are first wrapped in a StrictMap under
 * fixed names so a statement can refer to them, while other parameters pass through unchanged.
 * findOne reads the first row of the same executor query that the find overloads end in, and
 * findMap turns find's list into a map keyed by property values.
 */
package com.github.brarotia.mongo.session.impl;

import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.exception.BindingException;
import com.github.brarotia.mongo.executor.Executor;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.ExecutorType;
import com.github.brarotia.mongo.session.MongoSession;
import com.github.brarotia.util.StringUtil;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;

public class DefaultMongoSession implements MongoSession {
    private static Logger LOGGER =  LoggerFactory.getLogger(DefaultMongoSession.class);
    private final MongoOperations mongoOperations;
    private final Configuration configuration;
    /**
     * Chosen once per session, and every operation below goes through it.
     */
    private final Executor executor;

    /**
     * Always builds a SIMPLE executor from the configuration, whatever default type the
     * configuration names; the factory uses the three-argument constructor to pick the type.
     */
    public DefaultMongoSession(MongoOperations mongoOperations, Configuration configuration) {
        this.mongoOperations = mongoOperations;
        this.configuration = configuration;
        this.executor = this.configuration.newExecutor(mongoOperations, ExecutorType.SIMPLE);
    }

    public DefaultMongoSession(MongoOperations mongoOperations, Configuration configuration, Executor executor) {
        this.mongoOperations = mongoOperations;
        this.configuration = configuration;
        this.executor = executor;
    }

    /**
     * Only a MongoTemplate exposes its database here; any other MongoOperations yields null, so
     * callers must check for it.
     */
    @Override
    public MongoDatabase getDb() {
        if (this.mongoOperations instanceof MongoTemplate){
            return ((MongoTemplate) this.mongoOperations).getDb();
        }
        return null;
    }

    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Unlike the query methods, save and insert hand the object to the executor as given, without
     * wrapCollection, so a list is passed as it is and not placed under 'list'.
     */
    @Override
    public <T> T save(String statement, T objectToSave) {
        return this.executor.save(getMongoDaoStatement(statement), objectToSave);
    }

    @Override
    public Object insert(String statement, Object objectToSave) {
        return this.executor.insert(getMongoDaoStatement(statement), objectToSave);
    }

    @Override
    public Object remove(String statement, Object parameter) {
        return this.executor.remove(getMongoDaoStatement(statement), wrapCollection(parameter));
    }

    @Override
    public <k, v> Map<k, v> findMap(String statement, Object parameter, String mapKey) {
        return findMap(statement, parameter, mapKey, null);
    }

    /**
     * Runs find with the paging, then keys each row by its property values joined with the
     * separator; with no mapKey the key is the 'id' property alone. Keys come from a HashSet, so
     * values are joined in its iteration order, not the order written in mapKey, and a row whose
     * key repeats replaces the earlier one. With no rows the map is empty.
     */
    @Override
    public <k, v> Map<k, v> findMap(String statement, Object parameter, String mapKey, Pageable pageable) {
        Map result = new HashMap();
        List list = find(statement, parameter, pageable);
        if (list.size() > 0) {
            Set<String> keys = new HashSet<>();
            keys.add("id");
            String separator = "";
            // mapKey is a comma list of property names whose last entry may end in
            // "@separator@" plus the text joined between values, e.g. "name,code@separator@-"
            // gives separator "-"; the suffix is split off as an entry of its own.
            if (StringUtil.hasText(mapKey)) {
                // Splits on commas and just before the marker, so 'name,code@separator@-' gives
                // name, code and @separator@-; that last entry splits again into an empty part and
                // '-'. Without a marker the last entry stays whole, the split has length 1 and the
                // separator is empty.
                List<String> newKeys = Arrays.asList(mapKey.split(",|(?<!,)(?=@separator@)"));
                String[] separatorStr = newKeys.get(newKeys.size() - 1).split("@separator@");
                separator = separatorStr.length > 1 ? separatorStr[1] : "";
                keys.addAll(newKeys);
                // 'id' stays only when mapKey names it, e.g. mapKey 'name' leaves keys {name}; it
                // is also dropped when the separator text is itself one of the keys.
                if (!newKeys.contains("id") || keys.contains(separator))  {
                    keys.remove("id");
                }
                // the separator marker is never a property
                keys.remove(StringUtil.appendStrs("@separator@", separator));
            }

            String finalSeparator = separator;
            list.stream().forEach(o -> {
                StringBuilder builder = new StringBuilder();
                keys.stream().forEach(key -> {
                    Object propertyValue = null;
                    // A missing or unreadable property is only logged, and its place in the key is
                    // then filled with the current time in milliseconds.
                    try {
                        propertyValue = BeanUtils.getProperty(o, key);
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        LOGGER.warn("{} has not property of {} !", o,  key);
                    }
                    if (propertyValue != null) {
                        builder.append(propertyValue.toString());
                    } else {
                        builder.append(String.valueOf(new Date().getTime()));
                    }
                    // The separator follows every value, the last one included, e.g. values 'a'
                    // and 'b' with '-' build 'a-b-'.
                    if (StringUtil.hasText(finalSeparator)) builder.append(finalSeparator);
                });

                // Cuts the trailing separator off, so 'a-b-' becomes 'a-b'; with an empty
                // separator nothing is cut and the key is the plain concatenation.
                result.put(builder.substring(0,builder.length() - finalSeparator.length()),o);
            });

        }
        return result;
    }

    @Override
    public <T> List<T> find(String statement, Object parameter) {
        // The cast selects the Pageable overload; a bare null would be ambiguous with the Function
        // overload.
        return find(statement, parameter,(Pageable)null);
    }

    @Override
    public <T> List<T> find(String statement, Object parameter, Pageable pageable) {
        return find(statement, parameter, pageable, Executor.DEFAULT_CONVERTER);
    }

    @Override
    public <T,R> List<R> find(String statement, Object parameter, Function<T,R> converter) {
        return find(statement,parameter, null, converter);
    }

    @Override
    public <T,R> List<R> find(String statement, Object parameter, Pageable pageable, Function<T,R> converter){
        return this.executor.find(getMongoDaoStatement(statement), wrapCollection(parameter), pageable, converter);
    }

    /**
     * Queries without paging and returns the first row, or null when the executor returns null or
     * an empty list; any further rows are ignored.
     */
    @Override
    public <T> T findOne(String statement, Object parameter) {
        List result = this.executor.find(getMongoDaoStatement(statement), wrapCollection(parameter), null, Executor.DEFAULT_CONVERTER);
        if (result != null && result.size() > 0 ){
            return  (T) result.get(0);
        }
        return null;
    }

    @Override
    public long count(String statement, Object parameter) {
        return executor.count(getMongoDaoStatement(statement), wrapCollection(parameter));
    }

    @Override
    public boolean exists(String statement, Object parameter) {
        return executor.exists(getMongoDaoStatement(statement), wrapCollection(parameter));
    }

    /**
     * updateFirst, updateMulti and upsert pass the same arguments to executor.update, so any
     * difference between them comes only from the statement that is looked up.
     */
    @Override
    public Object updateFirst(String statement, Object parameter) {
        return executor.update(getMongoDaoStatement(statement), wrapCollection(parameter));
    }

    @Override
    public Object updateMulti(String statement, Object parameter) {
        return executor.update(getMongoDaoStatement(statement), wrapCollection(parameter));
    }

    @Override
    public Object upsert(String statement, Object parameter) {
        return executor.update(getMongoDaoStatement(statement), wrapCollection(parameter));
    }

    @Override
    public <O> AggregationResults<O> aggregate(String statement, Object parameter) {
        return this.executor.aggregate(getMongoDaoStatement(statement), wrapCollection(parameter));
    }

    /**
     * A Collection goes under 'collection', a List also under 'list', and an array under 'array',
     * e.g. a List of ids can be named either way. Any other value, null included, is returned
     * unchanged.
     */
    private Object wrapCollection(final Object object) {
        if (object instanceof Collection) {
            StrictMap<Object> map = new StrictMap<>();
            map.put("collection", object);
            if (object instanceof List) {
                map.put("list", object);
            }
            return map;
        } else if (object != null && object.getClass().isArray()) {
            StrictMap<Object> map = new StrictMap<>();
            map.put("array", object);
            return map;
        }
        return object;
    }

    /**
     * get throws BindingException listing the available names instead of returning null for an
     * absent key, so a statement asking for 'list' when given a Set stops there. Only get is
     * overridden; containsKey and the other reads keep HashMap behaviour.
     */
    public static class StrictMap<V> extends HashMap<String, V> {

        private static final long serialVersionUID = 8543898850667756418L;

        @Override
        public V get(Object key) {
            if (!super.containsKey(key)) {
                throw new BindingException("Parameter '" + key + "' not found. Available parameters are " + this.keySet());
            }
            return super.get(key);
        }

    }

    /**
     * Every operation resolves its statement here, so overriding this in a subclass changes the
     * lookup for all of them.
     */
    protected MongoDaoStatement getMongoDaoStatement(String statement) {
        return configuration.getMongoDaoStatement(statement);
    }

    @Override
    public <T> T getMongoDao(Class<T> type) {
        return configuration.getMongoDao(type, this);
    }
}
