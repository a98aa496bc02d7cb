/*
 * Turns each public, non-bridge method of a DAO type into a MongoDaoStatement registered with the
 * Configuration. For every method, parseStatement builds an id from the type name, method name and
 * parameter class names. resolveCommonInfo then copies the operation type, entity, update,
 * aggregation and bulk settings from the method's command or command-provider annotation.
 * resolveCommandSource picks the command text from @Query, from @Pipeline, or from a
 * parser-generated command. Both resolve steps share one builder and must run in that order,
 * because the command-source choice reads the operation type already set on it. Methods that fail
 * with IncompleteElementException are handed back to the configuration as MethodResolver entries.
 */
package com.github.brarotia.mongo.builder.annotation;

import com.github.brarotia.mongo.annotation.Delete;
import com.github.brarotia.mongo.annotation.DeleteProvider;
import com.github.brarotia.mongo.annotation.Find;
import com.github.brarotia.mongo.annotation.FindProvider;
import com.github.brarotia.mongo.annotation.Insert;
import com.github.brarotia.mongo.annotation.InsertProvider;
import com.github.brarotia.mongo.annotation.Pipeline;
import com.github.brarotia.mongo.annotation.Select;
import com.github.brarotia.mongo.annotation.SelectProvider;
import com.github.brarotia.mongo.annotation.Update;
import com.github.brarotia.mongo.annotation.UpdateProvider;
import com.github.brarotia.mongo.builder.MongoDaoBuilder;
import com.github.brarotia.mongo.command.CommandSource;
import com.github.brarotia.mongo.command.DynamicCommandSource;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.exception.BindingException;
import com.github.brarotia.mongo.exception.IncompleteElementException;
import com.github.brarotia.mongo.mapping.AggregateInfo;
import com.github.brarotia.mongo.mapping.DynamicCommand;
import com.github.brarotia.mongo.mapping.UpdateInfo;
import com.github.brarotia.mongo.parsing.DynamicCommandParser;
import com.github.brarotia.mongo.reflection.ParamNameResolver;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.util.ReflectionUtil;
import com.github.brarotia.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.repository.Query;

public class MongoDaoAnnotationBuilder implements MongoDaoBuilder {
    //是否为方法增加了@Find/@Insert/@Update/@Delete注解/@FindProvider/@InsertProvider/@UpdateProvider/@DeleteProvider
    private static final Set<Class<? extends Annotation>> Command_ANNOTATION_TYPES = new HashSet<>();
    /**
     * Both sets are filled once in the static block and only read afterwards; chooseAnnotationType
     * returns the first member, in HashSet iteration order, that it finds on a method.
     */
    private static final Set<Class<? extends Annotation>> Command_PROVIDER_ANNOTATION_TYPES = new HashSet<>();
    private final Configuration configuration;
    /**
     * Type whose public methods are scanned and whose name prefixes every statement id.
     */
    private final Class<?> implementType;//此处为方法的接口类型

    public MongoDaoAnnotationBuilder(Configuration configuration, Class<?> implementType) {
        this.configuration = configuration;
        this.implementType = implementType;
    }

    static {
        Command_ANNOTATION_TYPES.add(Find.class);
        Command_ANNOTATION_TYPES.add(Insert.class);
        Command_ANNOTATION_TYPES.add(Update.class);
        Command_ANNOTATION_TYPES.add(Delete.class);
        Command_ANNOTATION_TYPES.add(Select.class);
        Command_PROVIDER_ANNOTATION_TYPES.add(FindProvider.class);
        Command_PROVIDER_ANNOTATION_TYPES.add(InsertProvider.class);
        Command_PROVIDER_ANNOTATION_TYPES.add(UpdateProvider.class);
        Command_PROVIDER_ANNOTATION_TYPES.add(DeleteProvider.class);
        Command_PROVIDER_ANNOTATION_TYPES.add(SelectProvider.class);
    }

    @Override
    public void parse() {
        // getMethods returns public methods including inherited ones, so methods declared on
        // super-interfaces also become statements.
        Method[] methods = implementType.getMethods();
        for (Method method : methods) {
            try {
                // 非桥接方法（桥接方法一般用于实现泛型，协变参数等）
                if (!method.isBridge()) {
                    parseStatement(method);
                }
            } catch (IncompleteElementException e) {
                // The failure is not fatal: the method is wrapped together with this builder in a
                // MethodResolver, stored in the configuration, and the loop continues with the
                // next method.
                configuration.addIncompleteMethod(new MethodResolver(this, method));
            }
        }
    }

    void parseStatement(Method method) {
        final MongoDaoStatement.Builder builder = new MongoDaoStatement.Builder(configuration);
        builder.implementationClass(implementType);
        // 获取方法参数对应的名称
        ParamNameResolver resolver = new ParamNameResolver(configuration, method, implementType);
        // The parameter class names are appended so that overloads of one method name get distinct
        // ids, e.g. com.example.UserDao, then ".", then findById, then "-@params", then the
        // concatenated names of its parameter types.
        String id = StringUtil.appendStrs(new String[]{implementType.getName(), ".", method.getName(), "-@params", StringUtil.concat(resolver.getMethodClassNames())});
        // Order matters: resolveCommandSource calls supportCommandSource, which reads the
        // operation type that this call puts on the builder.
        resolveCommonInfo(id, method, builder);
        resolveCommandSource(resolver, method, builder);
        MongoDaoStatement statement = builder.build();
        // The statement is built only after both resolve steps have filled the builder, and it is
        // registered under the id above.
        configuration.addMongoDaoStatement(statement);
    }

    /**
     * 解析注解中的通用信息：
     * 方法名、操作类型、操作实体、刷新字段信息、是否需要清除字段空值
     * 聚合输入输出类型、聚合选项、批量执行模式等信息
     *
     * @param statement 会话Id
     * @param method 方法
     * @param builder 构造器
     */
    private void resolveCommonInfo(String statement, Method method, MongoDaoStatement.Builder builder) {
        // 解析命令注解类型
        Class<? extends Annotation> commandAnnotationType = getCommandAnnotationType(method);
        // Either lookup yields null when the method has none of its set's annotations.
        Class<? extends Annotation> commandProviderAnnotationType = getCommandProviderAnnotationType(method);
        // Stays null when neither annotation is present; every helper below then fails on
        // annotation.getClass(), catches that exception and returns its default, so such a method
        // gets a null operation type and takes its entity, input and output types from the
        // configuration.
        Annotation annotation = null;
        // 注解类型有值
        if (commandAnnotationType != null) {
            // 静态命令注解与命令表达式注解只能存在其一
            if (commandProviderAnnotationType != null) {
                throw new BindingException("You cannot supply both a static Command and CommandProvider to method named "
                        + method.getName());
            }
            // 将命令注解对象提取出来
            annotation = method.getAnnotation(commandAnnotationType);
        }
        // 命令表达式注解类型有值
        else if (commandProviderAnnotationType != null) {
            // 将命令注解对象提取出来
            annotation = method.getAnnotation(commandProviderAnnotationType);
        }
        // 获取到操作类型
        OperationType operationType = getOperationType(annotation);
        // 获取到操作实体类型
        Class entityClass = getEntityClass(annotation);
        // A set drops duplicate field names from the annotation's value array, so {"name","name"}
        // becomes one entry, and the original order is not kept.
        Set<String> updateFields = new HashSet<>();
        // 获取到更新字段的相关信息内容
        updateFields.addAll(Arrays.asList(getUpdateFields(annotation)));
        boolean nullable = getNullable(annotation);
        UpdateInfo info = new UpdateInfo(StringUtil.toStringArray(updateFields), nullable);

        Class inputType = getInputType(annotation);
        Class outputType = getOutputType(annotation);
        String options = getOptions(annotation);
        BulkOperations.BulkMode bulkMode = getBulkMode(annotation);

        // Object.class is the helpers' not-configured result, so it is replaced by the entity
        // class the configuration holds for this statement id; the same rule applies to the input
        // and output types below.
        if (Object.class.equals(entityClass)) {
            entityClass = configuration.getEntityClass(statement);
        }
        if (Object.class.equals(inputType)) {
            inputType = configuration.getEntityClass(statement);
        }
        if (Object.class.equals(outputType)) {
            outputType = configuration.getEntityClass(statement);
        }
        builder.id(statement)
                .methodName(method.getName())
                .operationType(operationType)
                .methodName(method.getName())
                .entityClass(entityClass)
                .updateInfo(info)
                .aggregeteInfo(new AggregateInfo(inputType, outputType, options))
                .bulkMode(bulkMode);
    }


    /**
     * 获得操作类型
     *
     * @param annotation 注解
     * @return 注解中配置的操作类型
     */
    private OperationType getOperationType(Annotation annotation) {
        try {
            // Any failure, including an annotation without an operationType attribute or a null
            // annotation, yields null, which supportCommandSource treats as supported.
            return (OperationType) ReflectionUtil.invokeMethod(annotation.getClass(), "operationType", annotation, OperationType.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取注解中配置的操作实体类型
     *
     * @param annotation 注解
     * @return 操作实体类型
     */
    private Class getEntityClass(Annotation annotation) {
        try {
            return (Class) ReflectionUtil.invokeMethod(annotation.getClass(), "entityClass", annotation, Class.class);
        } catch (Exception e) {
            // Returns Object.class rather than null so that resolveCommonInfo can swap in the
            // configured entity class.
            return Object.class;
        }
    }

    /**
     * 获取注解中配置更新字段数组
     *
     * @param annotation 注解
     * @return String[]
     */
    private String[] getUpdateFields(Annotation annotation) {
        try {
            // Reads the annotation's value attribute as the field list; a value that is absent or
            // not a String[] fails inside the try and gives the empty array.
            return (String[]) ReflectionUtil.invokeMethod(annotation.getClass(), "value", annotation, String[].class);
        } catch (Exception e) {
            return new String[]{};
        }
    }

    /**
     * 获取注解中配置空字段是否转为Null的相关配置
     *
     * @param annotation 注解
     * @return Boolean
     */
    private boolean getNullable(Annotation annotation) {
        try {
            // The result is unboxed here, so a null from the reflective call throws inside the try
            // and ends up as false.
            return (boolean) ReflectionUtil.invokeMethod(annotation.getClass(), "nullable", annotation, Boolean.class);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取注解中配置的输入数据传输类型
     *
     * @param annotation 注解
     * @return 输入类型
     */
    private Class getInputType(Annotation annotation) {
        try {
            return (Class) ReflectionUtil.invokeMethod(annotation.getClass(), "inputType", annotation, Class.class);
        } catch (Exception e) {
            return Object.class;
        }
    }

    /**
     * 获取注解中配置的输出数据传输类型
     *
     * @param annotation 注解
     * @return 输出类型
     */
    private Class getOutputType(Annotation annotation) {
        try {
            return (Class) ReflectionUtil.invokeMethod(annotation.getClass(), "outputType", annotation, Class.class);
        } catch (Exception e) {
            return Object.class;
        }
    }

    /**
     * 获取注解中配置的聚合选项
     *
     * @param annotation 注解
     * @return 聚合选项
     */
    private String getOptions(Annotation annotation) {
        try {
            return (String) ReflectionUtil.invokeMethod(annotation.getClass(), "options", annotation, String.class);
        } catch (Exception e) {
            // null means no aggregation options were configured, and it is passed unchanged into
            // AggregateInfo.
            return null;
        }
    }

    /**
     * 获取注解中批量执行的模式
     */
    private BulkOperations.BulkMode getBulkMode(Annotation annotation) {
        try {
            return (BulkOperations.BulkMode) ReflectionUtil.invokeMethod(annotation.getClass(), "bulkMode", annotation, BulkOperations.BulkMode.class);
        } catch (Exception e) {
            // When the annotation has no bulkMode attribute, the builder receives a null bulk mode
            // as is.
            return null;
        }

    }

    /**
     * 解析方法参数组装CommandSource
     *
     * @param resolver 参数解析器，所有指令源操作参数解析后数据保存至此
     * @param method     方法
     * @param builder 构造器
     */
    private void resolveCommandSource(ParamNameResolver resolver, Method method, MongoDaoStatement.Builder builder) {
        // Parameter names come from the resolver created in parseStatement and are stored
        // whichever command source is chosen.
        String[] names = resolver.getNames();
        CommandSource commandSource = null;
        String fields = null;
        String sortFields = null;
        boolean hasCommandAnnotation = false;

        // @Query 注解的解析优先于其他获取Mongo指令源的方式
        if (method.isAnnotationPresent(Query.class)) {
            // @Query wins over @Pipeline and over the generated command, and only this branch sets
            // return and sort fields; they stay null otherwise.
            Query queryAnno = method.getAnnotation(Query.class);
            String dynamicCommand = queryAnno.value();
            DynamicCommand command = new DynamicCommand(dynamicCommand);
            commandSource = new DynamicCommandSource(configuration, command);
            fields = queryAnno.fields();
            sortFields = queryAnno.sort();
            hasCommandAnnotation = true;
        }
        //@Pipeline 注解的解析次于@Query，但是优先于默认指令源获取方式
        else if (method.isAnnotationPresent(Pipeline.class)) {
            Pipeline pipelineAnno = method.getAnnotation(Pipeline.class);
            String dynamicCommand = pipelineAnno.value();
            // An empty value attribute falls back to the pipeline attribute, so either attribute
            // may hold the pipeline text.
            if(StringUtil.isEmpty(dynamicCommand)){
                dynamicCommand = pipelineAnno.pipeline();
            }
            DynamicCommand command = new DynamicCommand(dynamicCommand);
            commandSource = new DynamicCommandSource(configuration, command);
            hasCommandAnnotation = true;
        }
        //默认获取指令源
        else if (supportCommandSource(builder)) {
            // Reached only for operation types other than SAVE, INSERT and UNKNOWN, null included;
            // the parser builds the command from the resolver and the builder. For SAVE, INSERT or
            // UNKNOWN without @Query or @Pipeline, commandSource remains null.
            DynamicCommandParser parser = new DynamicCommandParser(resolver, builder);
            commandSource = new DynamicCommandSource(configuration, parser.parser());
        }
        // hasCommandAnnotation is true only when the command text came from @Query or @Pipeline.
        builder.paramNames(names)
                .returnFields(fields)
                .sortFields(sortFields)
                .hasCommandAnnotation(hasCommandAnnotation)
                .mongoCommand(commandSource);
    }

    /**
     * 是否支持命令源操作
     */
    private boolean supportCommandSource(MongoDaoStatement.Builder builder) {
        // Builds a statement from the partly filled builder just to read its operation type, so
        // resolveCommonInfo must already have run.
        OperationType type = builder.build().getOperationType();
        // A null type passes all three checks, so methods with no operation type still get a
        // generated command.
        return type != OperationType.SAVE && type != OperationType.INSERT && type != OperationType.UNKNOWN;
    }

    private Class<? extends Annotation> getCommandAnnotationType(Method method) {
        return chooseAnnotationType(method, Command_ANNOTATION_TYPES);
    }

    private Class<? extends Annotation> getCommandProviderAnnotationType(Method method) {
        return chooseAnnotationType(method, Command_PROVIDER_ANNOTATION_TYPES);
    }

    /**
     * Returns the first type, in the set's iteration order, that is present on the method, or null
     * if none is.
     */
    private Class<? extends Annotation> chooseAnnotationType(Method method, Set<Class<? extends Annotation>> types) {
        for (Class<? extends Annotation> type : types) {
            Annotation annotation = method.getAnnotation(type);
            if (annotation != null) {
                return type;
            }
        }
        return null;
    }

}
