/*
 * Central registry shared by the library: DAO interfaces go through buildMongoDaoStatement into
 * the DAO registry, statements and parameter resolvers are stored by statement id, and
 * interceptors wrap each executor that newExecutor creates. It also holds one SpEL parser with a
 * template context, a standard environment and a conversion service extended with two converters.
 * Statements and resolvers live in concurrent maps; the incomplete-method list is guarded by its
 * own lock, while the interceptor list and default executor type are plain fields.
 */
package com.github.brarotia.mongo.session;

import com.github.brarotia.mongo.builder.annotation.MethodResolver;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.core.proxy.MongoDaoRegistry;
import com.github.brarotia.mongo.exception.IncompleteElementException;
import com.github.brarotia.mongo.executor.DefaultExecutor;
import com.github.brarotia.mongo.executor.Executor;
import com.github.brarotia.mongo.plugin.Interceptor;
import com.github.brarotia.mongo.reflection.ParamNameResolver;
import com.github.brarotia.mongo.support.MapToObjectConverter;
import com.github.brarotia.mongo.support.MongoDbResultToNumberConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.ResolvableType;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * Everything the library knows: the registered DAO interfaces and their statements, parameter
 * resolvers, plugins and settings. Spring Boot binds it under "mongodao.configuration".
 */
public class Configuration {

    /**
     * Knows each registered DAO interface; getEntityClass and getMongoDao both go through it.
     */
    private final MongoDaoRegistry mongoDaoRegistry = new MongoDaoRegistry(this);
    /**
     * Keyed by statement id; adding a statement with an existing id replaces the earlier one.
     */
    private final Map<String, MongoDaoStatement> mongoDaoStatements = new ConcurrentHashMap<>();
    private final Map<String, ParamNameResolver> resolvers = new ConcurrentHashMap<>();
    /**
     * Methods whose building could not finish yet; buildMongoDaoStatement retries them, and every
     * access locks on this list.
     */
    private final List<MethodResolver> incompleteMethods = new ArrayList<>();
    private final List<Interceptor> interceptors = new ArrayList<>();

    /**
     * Used when newExecutor is given no type.
     */
    private ExecutorType defaultExecutorType = ExecutorType.SIMPLE;
    private final Environment environment = new StandardEnvironment();
    private final ExpressionParser parser = new SpelExpressionParser();
    // #{...} inside a token is a SpEL template
    private final ParserContext parserContext = new TemplateParserContext();
    /**
     * DefaultConversionService starts with Spring's standard converters; the constructor adds two
     * more.
     */
    private final GenericConversionService conversionService = new DefaultConversionService();

    public Configuration() {
        conversionService.addConverter(new MongoDbResultToNumberConverter());
        conversionService.addConverter(new MapToObjectConverter());
    }

    /**
     * The entity of a statement id: the first type argument that its DAO interface gives its
     * generic DAO interfaces, e.g. User for a UserDao extending MongoDao&lt;User, String&gt;.
     */
    public Class<?> getEntityClass(String statementId) {
        // Strips an optional "-@params" suffix, then drops the last dotted segment:
        // "com.app.UserDao.find-@params2" gives "com.app.UserDao.find", then "com.app.UserDao". An
        // id with no dot gives "", which matches no DAO, so null is returned.
        int paramsStart = statementId.lastIndexOf("-@params");
        String methodId = paramsStart < 0 ? statementId : statementId.substring(0, paramsStart);
        String daoName = methodId.substring(0, Math.max(methodId.lastIndexOf('.'), 0));
        // Linear scan over every registered DAO, compared by fully qualified name.
        for (Class<?> daoInterface : mongoDaoRegistry.getKnownDaos().keySet()) {
            if (daoInterface.getName().equals(daoName)) {
                return getEntityClass(ResolvableType.forClass(daoInterface));
            }
        }
        return null;
    }

    /**
     * Depth-first over directly implemented interfaces in declaration order: a generic one yields
     * its first type argument, and a non-generic one is searched recursively. A first type
     * argument that cannot be resolved gives null and the search moves on to the next interface.
     */
    private Class<?> getEntityClass(ResolvableType type) {
        for (ResolvableType superInterface : type.getInterfaces()) {
            Class<?> entityClass = superInterface.hasGenerics() ? superInterface.getGeneric(0).resolve()
                    : getEntityClass(superInterface);
            if (entityClass != null) {
                return entityClass;
            }
        }
        return null;
    }

    public void addMongoDaoStatement(MongoDaoStatement ms) {
        mongoDaoStatements.put(ms.getId(), ms);
    }

    public boolean hasStatement(String statementId) {
        return mongoDaoStatements.containsKey(statementId);
    }

    public MongoDaoStatement getMongoDaoStatement(String statementId) {
        return mongoDaoStatements.get(statementId);
    }

    public void addResolver(String statementId, ParamNameResolver resolver) {
        resolvers.put(statementId, resolver);
    }

    public ParamNameResolver getResolver(String statementId) {
        return resolvers.get(statementId);
    }

    public void addIncompleteMethod(MethodResolver methodResolver) {
        synchronized (incompleteMethods) {
            incompleteMethods.add(methodResolver);
        }
    }

    public <T> T getMongoDao(Class<T> type, MongoSession mongoSession) {
        return mongoDaoRegistry.getMongoDao(type, mongoSession);
    }

    /**
     * Registers a DAO interface and builds its statements; an interface registered before is left
     * as it is. Methods left incomplete before are tried again.
     */
    public void buildMongoDaoStatement(Class<?> daoInterface) {
        // The check keeps a second call for the same interface from adding it again; the retries
        // below still run.
        if (!mongoDaoRegistry.hasMongoDao(daoInterface)) {
            mongoDaoRegistry.addMongoDao(daoInterface);
        }
        synchronized (incompleteMethods) {
            // Iterator removal lets resolved methods leave the list during the loop; one that
            // throws IncompleteElementException stays for the next call.
            for (Iterator<MethodResolver> iterator = incompleteMethods.iterator(); iterator.hasNext(); ) {
                try {
                    iterator.next().resolve();
                    iterator.remove();
                } catch (IncompleteElementException e) {
                    // still incomplete
                }
            }
        }
    }

    /**
     * A new executor of the given type, wrapped by every interceptor in the order they were added.
     */
    public Executor newExecutor(MongoOperations mongoOperations, ExecutorType executorType) {
        Executor executor = new DefaultExecutor(mongoOperations, executorType != null ? executorType : defaultExecutorType);
        // Each interceptor receives the previous result, so the last one added ends outermost;
        // every plugin result must implement Executor or the cast throws ClassCastException.
        for (Interceptor interceptor : interceptors) {
            executor = (Executor) interceptor.plugin(executor);
        }
        return executor;
    }

    public void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public ExecutorType getDefaultExecutorType() {
        return defaultExecutorType;
    }

    public void setDefaultExecutorType(ExecutorType defaultExecutorType) {
        this.defaultExecutorType = defaultExecutorType;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public ExpressionParser getParser() {
        return parser;
    }

    public ParserContext getParserContext() {
        return parserContext;
    }

    public GenericConversionService getConversionService() {
        return conversionService;
    }
}
