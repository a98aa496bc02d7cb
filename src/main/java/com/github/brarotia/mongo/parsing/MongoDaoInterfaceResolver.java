/*
 * Resolves a DAO interface into statements. The constructor only captures the interface's public
 * methods, and resolve() does all the work. For each method, resolve() builds an id from the
 * interface name, the method name and the parameter class names. It picks select, insert, delete
 * or update handling from the annotations, which sets the operation type, method name and entity
 * class on a fresh builder. resolveQuery then adds the parameter names and a MongoCommand, taken
 * from a Spring Data @Query annotation or derived by DynamicQueryParser. Each built statement goes
 * to the configuration and to this resolver's map.
 */
package com.github.brarotia.mongo.parsing;

import com.github.brarotia.mongo.annotation.Delete;
import com.github.brarotia.mongo.annotation.DeleteProvider;
import com.github.brarotia.mongo.annotation.Insert;
import com.github.brarotia.mongo.annotation.InsertProvider;
import com.github.brarotia.mongo.annotation.Select;
import com.github.brarotia.mongo.annotation.SelectProvider;
import com.github.brarotia.mongo.annotation.Update;
import com.github.brarotia.mongo.annotation.UpdateProvider;
import com.github.brarotia.mongo.command.DefaultMongoCommand;
import com.github.brarotia.mongo.command.MongoCommand;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.entity.DynamicQuery;
import com.github.brarotia.mongo.entity.UpdateInfo;
import com.github.brarotia.mongo.exception.BindingException;
import com.github.brarotia.mongo.reflection.ParamNameResolver;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.data.mongodb.repository.Query;

/**
 * Turns each public method of a DAO interface into a MongoDaoStatement. Each statement is
 * registered with the configuration and also kept here by id.
 */
public class MongoDaoInterfaceResolver {
    /**
     * Its fully qualified name starts every statement id and appears in the failure message.
     */
    private final Class mongoDaoInterface;

    /**
     * It is passed to every builder, ParamNameResolver and DefaultMongoCommand, supplies entity
     * classes that annotations leave as Object, and receives each built statement.
     */
    private final Configuration configuration;

    /**
     * Captured once in the constructor. Each call to resolve walks the whole array again, so a
     * second call rebuilds and re-registers every statement.
     */
    private Method[] methods;

    /**
     * Filled only by resolve, so it stays empty until resolve runs.
     */
    private Map<String, MongoDaoStatement> mongoDaoStatementMap = new ConcurrentHashMap<>();

    /**
     * Builds nothing itself, so resolve must be called before any statement exists.
     */
    public MongoDaoInterfaceResolver(Class mongoDaoInterface, Configuration configuration) {
        super();
        this.mongoDaoInterface = mongoDaoInterface;
        // getMethods includes public methods inherited from superinterfaces, so each of those gets
        // a statement too.
        this.methods = mongoDaoInterface.getMethods();
        this.configuration = configuration;
    }

    public void resolve() {
        try {
            for (Method method : methods) {
                // A new builder for each method keeps operation and query settings from carrying
                // over between methods.
                MongoDaoStatement.Builder builder = new MongoDaoStatement.Builder(configuration);
                // One resolver per method feeds both the id (parameter class names) and
                // resolveQuery (names and types), so both stay consistent.
                ParamNameResolver resolver = new ParamNameResolver(configuration, method);
                // The id ends in "-@params" plus the parameter class names, so overloaded methods
                // get different ids.
                String id = StringUtil.appendStrs(mongoDaoInterface.getName(), ".", method.getName(), "-@params", StringUtil.concat(resolver.getMethodClassNames()));
                // Checked in order Select, Insert, Delete. Any other method goes to resolveUpdate,
                // which throws if it has no Update annotation.
                if (method.isAnnotationPresent(Select.class) || method.isAnnotationPresent(SelectProvider.class)) {
                    // Select is tested first, so a method that also carries an Insert, Delete or
                    // Update annotation is still treated as a select.
                    resolveSelect(id, method, builder);
                } else if (method.isAnnotationPresent(Insert.class) || method.isAnnotationPresent(InsertProvider.class)) {
                    resolveInsert(id, method, builder);
                } else if (method.isAnnotationPresent(Delete.class) || method.isAnnotationPresent(DeleteProvider.class)) {
                    resolveDelete(id, method, builder);
                } else {
                    resolveUpdate(id, method, builder);
                }
                // Runs after the operation-specific step so one builder carries both the operation
                // and the query.
                resolveQuery(resolver, method, builder);
                // The builder now holds the id, operation, entity class, method name, parameter
                // names and command, plus update info for updates.
                MongoDaoStatement statement = builder.build();
                // Registration happens before the local put. If the configuration throws here, the
                // statement is missing from both places and the loop ends.
                configuration.addMongoDaoStatement(statement);
                // A later statement with the same id replaces the earlier entry.
                mongoDaoStatementMap.put(id, statement);
            }
        } catch (Exception e) {
            // Any exception ends the loop here and reaches the caller. Statements built before it
            // stay registered.
            throw new BindingException("resolve " + mongoDaoInterface.getName() + " failed! " + e.toString());
        }
    }

    /**
     * When both annotations are present, the Provider one takes precedence. The same applies to
     * insert, delete and update.
     */
    private void resolveSelect(String statement, Method method, MongoDaoStatement.Builder builder) {
        // The annotation is held under the common Annotation type and cast in each branch, because
        // the two annotation types are not related.
        Annotation annotation = null;
        OperationType operationType = null;
        Class entityClass = null;
        if (method.isAnnotationPresent(SelectProvider.class)) {
            annotation = method.getAnnotation(SelectProvider.class);
            operationType = ((SelectProvider)annotation).operationType();
            entityClass = ((SelectProvider)annotation).entityClass();
        } else {
            annotation = method.getAnnotation(Select.class);
            operationType = ((Select)annotation).operationType();
            entityClass = ((Select)annotation).entityClass();
        }
        // Object means no entity class was declared, so it is looked up in the configuration by
        // statement id.
        if (Object.class.equals(entityClass)) {
            entityClass = configuration.getEntityClass(statement);
        }
        // Sets only the operation-specific values. Parameter names, fields and the command are
        // added afterwards by resolveQuery on the same builder.
        builder.id(statement)
                .operationType(operationType)
                .methodName(method.getName())
                .entityClass(entityClass);
    }

    /**
     * Mirrors resolveSelect for Insert and InsertProvider. It is reached only when neither select
     * annotation is present.
     */
    private void resolveInsert(String statement, Method method, MongoDaoStatement.Builder builder) {
        Annotation annotation = null;
        OperationType operationType = null;
        Class entityClass = null;
        if (method.isAnnotationPresent(InsertProvider.class)) {
            annotation = method.getAnnotation(InsertProvider.class);
            operationType = ((InsertProvider)annotation).operationType();
            entityClass = ((InsertProvider)annotation).entityClass();
        } else {
            annotation = method.getAnnotation(Insert.class);
            operationType = ((Insert)annotation).operationType();
            entityClass = ((Insert)annotation).entityClass();
        }
        if (Object.class.equals(entityClass)) {
            entityClass = configuration.getEntityClass(statement);
        }
        builder.id(statement)
                .operationType(operationType)
                .methodName(method.getName())
                .entityClass(entityClass);
    }

    /**
     * Mirrors resolveSelect for Delete and DeleteProvider. It is reached only when no select or
     * insert annotation is present.
     */
    private void resolveDelete(String statement, Method method, MongoDaoStatement.Builder builder) {
        Annotation annotation = null;
        OperationType operationType = null;
        Class entityClass = null;
        if (method.isAnnotationPresent(DeleteProvider.class)) {
            annotation = method.getAnnotation(DeleteProvider.class);
            operationType = ((DeleteProvider)annotation).operationType();
            entityClass = ((DeleteProvider)annotation).entityClass();
        } else {
            annotation = method.getAnnotation(Delete.class);
            operationType = ((Delete)annotation).operationType();
            entityClass = ((Delete)annotation).entityClass();
        }
        if (Object.class.equals(entityClass)) {
            entityClass = configuration.getEntityClass(statement);
        }
        builder.id(statement)
                .operationType(operationType)
                .methodName(method.getName())
                .entityClass(entityClass);
    }

    /**
     * value and fields are merged into a set, so duplicates collapse and order is not kept.
     */
    private void resolveUpdate(String statement, Method method, MongoDaoStatement.Builder builder) {
        Annotation annotation = null;
        OperationType operationType = null;
        Class entityClass = null;
        // With a HashSet, a field named in both value and fields is kept once, for example value
        // {"name"} plus fields "age, name" gives {name, age}.
        Set<String> updateFields = new HashSet<>();
        UpdateInfo info = null;
        if (method.isAnnotationPresent(UpdateProvider.class)) {
            annotation = method.getAnnotation(UpdateProvider.class);
            operationType = ((UpdateProvider)annotation).operationType();
            entityClass = ((UpdateProvider)annotation).entityClass();
            // An empty value array contributes no field names.
            if (((UpdateProvider)annotation).value().length > 0) {
                updateFields.addAll(Arrays.asList(((UpdateProvider)annotation).value()));
            }
            // The length check skips an empty fields string. Splitting "" would give one empty
            // field name.
            if (((UpdateProvider)annotation).fields().length() > 0) {
                // Blanks around the commas are dropped, so "a, b" yields "a" and "b".
                updateFields.addAll(Arrays.asList(((UpdateProvider)annotation).fields().split("\\s*,\\s*")));
            }
            // UpdateInfo receives the merged names as an array together with the annotation's
            // nullable flag.
            info = new UpdateInfo(StringUtil.toStringArray(updateFields), ((UpdateProvider)annotation).nullable());
        } else {
            annotation = method.getAnnotation(Update.class);
            // Reached by every method carrying none of the supported annotations.
            if (annotation == null) {
                // Thrown inside resolve's try block, so the caller gets it wrapped in a second
                // BindingException naming the interface.
                throw new BindingException("can't find support annotation in " + "[SelectProvider, Select, InsertProvider, Insert, " +
                        "DeleteProvider, Delete, UpdateProvider, Update]");
            }
            if (((Update)annotation).value().length > 0) {
                updateFields.addAll(Arrays.asList(((Update)annotation).value()));
            }
            if (((Update)annotation).fields().length() > 0) {
                updateFields.addAll(Arrays.asList(((Update)annotation).fields().split("\\s*,\\s*")));
            }
            // Unlike the provider branch, the operation type and entity class are read only after
            // the fields are collected. The result is the same.
            operationType = ((Update)annotation).operationType();
            entityClass = ((Update)annotation).entityClass();

            info = new UpdateInfo(StringUtil.toStringArray(updateFields), ((Update)annotation).nullable());
        }
        if (Object.class.equals(entityClass)) {
            entityClass = configuration.getEntityClass(statement);
        }
        // Only the update path sets updateInfo on the builder.
        builder.id(statement)
                .operationType(operationType)
                .updateInfo(info)
                .methodName(method.getName())
                .entityClass(entityClass);
    }

    private void resolveQuery(ParamNameResolver resolver, Method method, MongoDaoStatement.Builder builder) {
        String[] names = resolver.getNames();
        MongoCommand mongoCommand = null;
        String fields = null;
        boolean hasQueryAnnotation = false;
        // An explicit @Query wins over any derived filter. Only its value and fields attributes
        // are read.
        if (method.isAnnotationPresent(Query.class)) {
            Query queryAnno = method.getAnnotation(Query.class);
            String dynamicQuery = queryAnno.value();
            // An empty @Query value becomes "{}".
            DynamicQuery query = new DynamicQuery(dynamicQuery);
            mongoCommand = new DefaultMongoCommand(configuration, query);
            // The fields projection string is passed to the builder as written in the annotation.
            fields = queryAnno.fields();
            hasQueryAnnotation = true;
        } else {
            // Without @Query the filter is derived from the parameters. For example, parameters a
            // and b give "{'a': #{a}, 'b': #{b}}", and none give "{}".
            DynamicQueryParser parser = new DynamicQueryParser(resolver);
            mongoCommand = new DefaultMongoCommand(configuration, parser.parser());
        }
        builder.names(names)
                .fields(fields)
                .hasQueryAnnotation(hasQueryAnnotation)
                .mongoCommand(mongoCommand);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, MongoDaoStatement> getMongoDaoStatementMap() {
        // Empty until resolve has run. Entries added by a later resolve become visible through the
        // same reference.
        return mongoDaoStatementMap;
    }
}
