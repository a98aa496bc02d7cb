/*
 * Resolves named values for one parameter object. getPropertyValue tries three sources in a fixed
 * order. First it tries a readable bean property through the BeanWrapper. Next it tries the
 * additional-parameter map, which starts with the object itself under "@value". Last it evaluates
 * the name as a SpEL expression, first against the parameter object (map keys are readable through
 * MapAccessor) and then against the configuration's environment. setAdditionalParameter and
 * setContextVariable add values that later lookups can see.
 */
package com.github.brarotia.mongo.mapping;

import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.util.BeanWrapperUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.context.expression.EnvironmentAccessor;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class ParameterHolder {

    private static Logger LOGGER = LoggerFactory.getLogger(ParameterHolder.class);

    public static final String PARAMETER_OBJECT_KEY = "@value";

    private final BeanWrapper objectWrapper;
    private final Map<String, Object> additionalParameters;
    private final Configuration configuration;
    private final EvaluationContext context;
    /**
     * Its root is the configuration's environment, and EnvironmentAccessor lets expressions read
     * environment properties by name; no getter exposes it.
     */
    private final EvaluationContext enviromentContext;

    public ParameterHolder(Configuration configuration, Object parameterObject) {
        this.objectWrapper = BeanWrapperUtil.initBeanWrapper(parameterObject);
        this.configuration = configuration;
        this.additionalParameters = new HashMap<>();
        // Stored even when the object is null, so "@value" still resolves to null through the
        // containsKey check below and never reaches SpEL.
        additionalParameters.put(PARAMETER_OBJECT_KEY, parameterObject);
        // 参数对象上下文（支持 Map 属性访问）与环境上下文
        context =  new StandardEvaluationContext(parameterObject);
        ((StandardEvaluationContext) context).addPropertyAccessor(new MapAccessor());
        enviromentContext =  new StandardEvaluationContext(configuration.getEnvironment());
        ((StandardEvaluationContext) enviromentContext).addPropertyAccessor(new EnvironmentAccessor());
    }

    public BeanWrapper getObjectWrapper() {
        return objectWrapper;
    }

    public Map<String, Object> getAdditionalParameters() {
        return additionalParameters;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public EvaluationContext getContext() {
        return context;
    }

    public boolean hasAdditionalParameter(String name) {
        return additionalParameters.containsKey(name);
    }

    public void setAdditionalParameter(String name, Object value) {
        additionalParameters.put(name, value);
    }

    public Object getAdditionalParameter(String name) {
        return additionalParameters.get(name);
    }

    /**
     * The variable can be read as #name only in expressions evaluated against the parameter-object
     * context, not the environment one.
     */
    public void setContextVariable(String name, Object value) {
        context.setVariable(name, value);
    }

    public Object getPropertyValue(String propertyName) throws Exception {
        /* 优先从 objectWrapper 获取参数 */
        if (objectWrapper.isReadableProperty(propertyName)) {
            return objectWrapper.getPropertyValue(propertyName);
        } else {
            Object result = getAdditionalParameter(propertyName);
            // The containsKey test separates a key stored with null from an absent key: after
            // setAdditionalParameter("x", null), getPropertyValue("x") returns null without
            // parsing.
            if (result != null || additionalParameters.containsKey(propertyName)) {
                // 额外参数中存在该属性，直接返回
                return result;
            } else {
                LOGGER.debug("execute SpEL parse expression {}", propertyName);
                // 额外参数中不存在，交给 SpEL 解析
                ExpressionParser parser = configuration.getParser();
                // Falls back to a fresh parser when the configuration supplies none.
                parser = (parser != null ? parser : new SpelExpressionParser());
                ParserContext parserContext = configuration.getParserContext();
                /* 先在参数上下文中解析，失败后再在环境上下文中解析；都失败且无结果时抛出最后的异常 */
                Exception exception = null;
                // Template parsing is used only when a parser context is set and the whole name is
                // wrapped in its prefix and suffix; otherwise the name is parsed as a plain
                // expression.
                if (parserContext != null
                        && propertyName.startsWith(parserContext.getExpressionPrefix())
                        && propertyName.endsWith(parserContext.getExpressionSuffix())) {
                    try {
                        // Any exception here, whether from parsing or from evaluation, leads to a
                        // retry against the environment, which parses the same text again.
                        result = parser.parseExpression(propertyName, parserContext).getValue(context);
                    } catch (Exception e) {
                        try {
                            result = parser.parseExpression(propertyName, parserContext).getValue(enviromentContext);
                        } catch (Exception e1) {
                            // Only the environment failure is kept; the exception from the first
                            // context is discarded.
                            exception = e1;
                        }
                    }
                } else {
                    try {
                        result = parser.parseExpression(propertyName).getValue(context);
                    } catch (Exception e) {
                        try {
                            result = parser.parseExpression(propertyName).getValue(enviromentContext);
                        } catch (Exception e1) {
                            exception = e1;
                        }
                    }
                }
                // If both evaluations fail, result is still null and the environment's exception
                // is thrown; an evaluation that succeeds with null returns null.
                if (result == null && exception != null) {
                    throw exception;
                }
                return result;
            }
        }
    }

}
