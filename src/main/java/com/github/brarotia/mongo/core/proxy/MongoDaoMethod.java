/*
 * Binds one DAO interface method to its registered statement and caches what is needed to run it.
 * MethodInfo finds the MongoDaoStatement in the Configuration, walking super-interfaces when the
 * method is inherited, and fails construction for a missing or UNKNOWN-typed statement.
 * MethodSignature inspects the resolved return type, any Pageable and Function parameter and
 * @MapKey, and keeps a ParamNameResolver shared through the Configuration under the statement id.
 * MethodInfo is built first because MethodSignature needs its id. execute then hands this object,
 * the session and the raw arguments to the operation type's handler.
 */
package com.github.brarotia.mongo.core.proxy;

import com.github.brarotia.mongo.annotation.MapKey;
import com.github.brarotia.mongo.command.OperationType;
import com.github.brarotia.mongo.core.MongoDaoStatement;
import com.github.brarotia.mongo.exception.BindingException;
import com.github.brarotia.mongo.exception.RegistryException;
import com.github.brarotia.mongo.reflection.ParamNameResolver;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.session.MongoSession;
import com.github.brarotia.util.StringUtil;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.core.ResolvableType;
import org.springframework.data.domain.Pageable;

public class MongoDaoMethod {

    private final MethodInfo methodInfo;
    private final MethodSignature signature;

    /**
     * Either constructor can throw, so a method with no registered statement or with two Pageable
     * or two Function parameters fails here, not when it is executed.
     */
    public MongoDaoMethod(Class<?> mongoDaoInterface, Method method, MongoSession mongoSession) {
        /*
         * 方法基础信息，方法与表达式映射，操作类型信息等
         */
        methodInfo = new MethodInfo(mongoSession.getConfiguration(), mongoDaoInterface, method);
        /*
         * 方法入参，返回类型，命令字段参数名等常用信息
         */
        signature = new MethodSignature(methodInfo.getId(), mongoSession.getConfiguration(), mongoDaoInterface, method);
    }

    /**
     * 执行方法
     * @param mongoSession
     * @param args
     * @return
     */
    public Object execute(MongoSession mongoSession, Object[] args) {
        // Only dispatch happens here; the handler of the operation type decides how arguments are
        // bound and how the result is shaped.
        OperationType operationType = methodInfo.getOperationType();
        return operationType.getHandler().handle(this,mongoSession,args);
    }

    public static class MethodInfo {
        /**
         * 接口名.方法名-@params + 参数类型名
         */
        private final String id;

        /**
         * MongoDaoStatement
         */
        private final MongoDaoStatement ms;

        /**
         * 操作类型
         */
        private final OperationType operationType;

        /**
         * 缓存mongo参数列表
         */
        private final ParamNameResolver resolver;

        public MethodInfo(Configuration configuration, Class<?> mongoDaoInterface, Method method) {
            // dao接口方法名
            String methodName = method.getName();
            // 定义该mongodao方法的类
            Class<?> declaringClass = method.getDeclaringClass();
            // The resolver is created before the lookup because the statement id is built from the
            // parameter class names it reports.
            resolver = new ParamNameResolver(configuration, method, mongoDaoInterface);
            // 在本接口及其父接口中查找已注册的语句
            ms = resolveMongoDaoStatement(mongoDaoInterface, methodName, declaringClass, configuration);
            if (ms == null) {
                throw new RegistryException("Invalid bound statement (not found): "
                        + mongoDaoInterface.getName() + "." + methodName);
            }
            id = ms.getId();
            operationType = ms.getOperationType();
            // A statement that exists but has UNKNOWN type is rejected here, so execute never
            // dispatches on UNKNOWN.
            if (operationType == OperationType.UNKNOWN) {
                throw new BindingException("Unknown execution method for: " + id);
            }
        }
        /**
         * 找到mongodao对应的配置信息
         *  - 对父类标注了配置注解的支持
         * @param mongoDaoInterface
         * @param methodName
         * @param declaringClass
         * @param configuration
         * @return
         */
        private MongoDaoStatement resolveMongoDaoStatement(Class<?> mongoDaoInterface, String methodName,
                                                           Class<?> declaringClass, Configuration configuration) {
            // The same resolver is used at every recursion level, so only the interface-name
            // prefix changes while the "-@params" suffix built by StringUtil.concat from the
            // parameter class names stays fixed.
            String statementId = mongoDaoInterface.getName() + "." + methodName
                    + "-@params" + StringUtil.concat(resolver.getMethodClassNames());
            if (configuration.hasStatement(statementId)) {
                return configuration.getMongoDaoStatement(statementId);
            } else if (mongoDaoInterface.equals(declaringClass)) {
                return null;
            }
            // Searches depth-first through the direct super-interfaces that are the declaring
            // interface or extend it, in getInterfaces order, and returns the first match;
            // unrelated branches are skipped.
            for (Class<?> superInterface : mongoDaoInterface.getInterfaces()) {
                if (declaringClass.isAssignableFrom(superInterface)) {
                    MongoDaoStatement ms = resolveMongoDaoStatement(superInterface, methodName,
                            declaringClass, configuration);
                    if (ms != null) {
                        return ms;
                    }
                }
            }
            return null;
        }
        public String getId() {
            return id;
        }

        public OperationType getOperationType() {
            return operationType;
        }

        public MongoDaoStatement getMs() {
            return ms;
        }
    }

    public static class MethodSignature {

        /**
         * 方法返回类型是否为集合类型
         */
        private final boolean returnsMany;

        /**
         * 方法返回类型是否为Map类型
         */
        private final boolean returnsMap;

        /**
         * 方法返回类型是否为void类型
         */
        private final boolean returnsVoid;

        /**
         * True for Optional or any subtype of it.
         */
        private final boolean returnOptional;

        private final Class<?> returnType;

        /**
         * Return type resolved against the concrete DAO interface, so a generic parent's type
         * variables are filled in.
         */
        private final ResolvableType methodReturnType;

        private final ParamNameResolver paramNameResolver;

        // 方法入参有Pageable类型
        private final Integer pageableIndex;

        // 方法有Function类型参数
        private final Integer converterIndex;

        // 方法返回类型为Map是否有MapKey注解
        private final String mapKey;

        public MethodSignature(String id,Configuration configuration, Class<?> mongoDaoInterface, Method method) {
            // The resolver is looked up by statement id, and the one created here is stored only
            // when none exists, so later methods with the same id reuse it.
            this.paramNameResolver = configuration.getResolver(id)!=null? configuration.getResolver(id)
                    :new ParamNameResolver(configuration, method, mongoDaoInterface);
            if (configuration.getResolver(id) == null) {
                configuration.addResolver(id,paramNameResolver);
            }
            methodReturnType = ResolvableType.forMethodReturnType(method,mongoDaoInterface);
            // Example: findByPageable in FindPageableDao<User> declares List<T>; resolve() gives
            // List.class, so returnsMany becomes true.
            returnType = methodReturnType.resolve();
            returnsVoid = void.class.equals(returnType);
            // Any Collection subtype or any array counts as returning many results.
            returnsMany = (Collection.class.isAssignableFrom(this.returnType) || this.returnType.isArray());
            returnOptional = Optional.class.isAssignableFrom(this.returnType);
            mapKey = getMapKey(method);
            // A non-null mapKey can only come from a method whose declared return type is a Map,
            // so the annotation never marks a non-Map method as returning a map.
            returnsMap = (this.mapKey != null || Map.class.isAssignableFrom(this.returnType));
            // A null index means no such parameter; two parameters assignable to the type make the
            // constructor throw BindingException.
            pageableIndex = getUniqueParamIndex(method, Pageable.class);
            converterIndex = getUniqueParamIndex(method, Function.class);
        }

        public boolean isReturnsMany() {
            return returnsMany;
        }

        public boolean isReturnsVoid() {
            return returnsVoid;
        }

        public boolean isReturnsMap() {
            return returnsMap;
        }

        public boolean isReturnOptional() {
            return returnOptional;
        }

        public ResolvableType getMethodReturnType() {
            return methodReturnType;
        }

        public Class<?> getReturnType() {
            return returnType;
        }

        public String getMapKey() {
            return mapKey;
        }

        public boolean hasPageable() {
            return pageableIndex != null;
        }

        public Pageable extractPageable(Object[] args) {
            // The slot was found from the declared types, so the argument is cast directly; a null
            // argument in that slot yields null.
            return hasPageable()?(Pageable) args[pageableIndex.intValue()]:null;
        }

        public boolean hasConverter() {
            return converterIndex!=null;
        }

        public Function extractConverter(Object[] args) {
            return hasConverter()?(Function) args[converterIndex.intValue()]:null;
        }

        /**
         * 具名参数映射,@Param注解标注的参数会抽取为@Param注解的参数名，未标注的参数,获取可获取到的最真实值名称
         * @param args
         * @return
         */
        public Object convertArgsToQueryCommandParam(Object[] args) {
            return paramNameResolver.getNamedParams(args);
        }

        /**
         * 获取指定类型的参数索引
         * @param method
         * @param paramType
         * @return
         */
        private Integer getUniqueParamIndex(Method method, Class<?> paramType) {
            Integer index = null;
            final Class<?>[] argTypes = method.getParameterTypes();
            for (int i = 0; i < argTypes.length; i++) {
                // Assignability means subtypes match too: a PageRequest parameter counts as
                // Pageable, and a second such parameter triggers the error.
                if (paramType.isAssignableFrom(argTypes[i])) {
                    if (index == null) {
                        index = i;
                    } else {
                        throw new BindingException(method.getName() + " cannot have multiple "
                                + paramType.getSimpleName() + " parameters");
                    }
                }
            }
            return index;
        }
        /**
         * 获取方法返回类型为Map时候的MapKey注解下的MapKey值
         * @param method
         * @return
         */
        private String getMapKey(Method method) {
            // Combines the annotation's key, the marker ",@separator@" and the separator (when not
            // empty) through StringUtil.appendStrs. An empty or missing key, or a non-Map return
            // type, gives null.
            String mapKey = null;
            String separator = null;
            if (Map.class.isAssignableFrom(method.getReturnType())) {
                final MapKey mapKeyAnnotation = method.getAnnotation(MapKey.class);
                if (mapKeyAnnotation != null) {
                    mapKey = mapKeyAnnotation.value();
                    separator = mapKeyAnnotation.separator();
                }
            }
            if (!StringUtil.isEmpty(mapKey)) {
                if (!StringUtil.isEmpty(separator)) {
                    return StringUtil.appendStrs(new String[]{mapKey,",@separator@",separator});
                }
                return StringUtil.appendStrs(new String[]{mapKey,",@separator@"});
            }
            return null;
        }
    }
    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public MethodSignature getSignature() {
        return signature;
    }


}
