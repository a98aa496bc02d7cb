/*
 * Turns a BoundQuery's dynamic query text into a Spring Data BasicQuery by replacing #{...}
 * placeholders with values. parse builds a ParameterMappingTokenHandler for the bound query and
 * gives it to a GenericTokenParser, which passes placeholder contents to handleToken. The handler
 * looks the key up first in the parameter map, then among the collection, list, array and @value
 * additional parameters, and finally evaluates it as SpEL against the bound context. The
 * Configuration supplies the optional expression parser and parser context.
 */
package com.github.brarotia.mongo.command;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.brarotia.mongo.entity.BoundQuery;
import com.github.brarotia.mongo.exception.BindingException;
import com.github.brarotia.mongo.parsing.GenericTokenParser;
import com.github.brarotia.mongo.parsing.TokenHandler;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.util.StringUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionException;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 解析动态查询语句,绑定参数后生成查询
 *
 */
public class DynamicQueryBuilder {
    private static Logger LOGGER = LoggerFactory.getLogger(DynamicQueryBuilder.class);

    private final Configuration configuration;

    public DynamicQueryBuilder(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * A fresh handler, and so a fresh ObjectMapper, is made for each call; the debug lines log
     * start and end times in epoch milliseconds.
     */
    public Query parse(BoundQuery boundQuery) {
        LOGGER.debug("start parse time: {}", new Date().getTime());
        ParameterMappingTokenHandler handler = new ParameterMappingTokenHandler(configuration, boundQuery);
        GenericTokenParser parser = new GenericTokenParser("#{", "}", handler);

        // Values are written as JSON, so "{name: #{name}}" with paramMap {name: "Tom"} becomes
        // "{name: "Tom"}".
        String query = parser.parse(boundQuery.getDynamicQuery().getDynamicQuery());

        LOGGER.debug("end parse time: {}", new Date().getTime());
        LOGGER.debug("parsed query: {}", query);

        // A blank fields string means no projection; otherwise it becomes the fields document of
        // the BasicQuery.
        if (!StringUtil.hasText(boundQuery.getFields())) {
            return new BasicQuery(query);
        } else {
            return new BasicQuery(query, boundQuery.getFields());
        }

    }

    /**
     * Resolves one placeholder's content to text in the order paramMap, then additional
     * parameters, then SpEL.
     */
    public static class ParameterMappingTokenHandler implements TokenHandler {

        /**
         * The collection, list and array branches change this mapper's inclusion setting, so once
         * one runs, null fields are dropped from every later value this handler serializes.
         */
        private ObjectMapper objectMapper = new ObjectMapper();
        private final BoundQuery boundQuery;
        private final Configuration configuration;

        public ParameterMappingTokenHandler(Configuration configuration, BoundQuery boundQuery){
            this.boundQuery = boundQuery;
            this.configuration = configuration;
        }

        @Override
        public String handleToken(String content, int openTokenCount) {
            try {
                // An empty placeholder such as #{} resolves to null instead of throwing.
                if (StringUtil.isEmpty(content)) {
                    return null;
                }

                // 如果包含空格,去除多余空格
                String key = content.trim();

                EvaluationContext context = boundQuery.getContext();
                Map<String, Object> paramMap = boundQuery.getParamMap();
                Map<String, Object> additionalParameters = boundQuery.getAdditionalParameters();

                // Checked first, so a named parameter called list or @value wins over the
                // additional parameter of that name; a key mapped to null yields the JSON text
                // null.
                if(paramMap.containsKey(key)) {
                    return objectMapper.writeValueAsString(paramMap.get(key));
                }

                // 判断集合类参数
                if ("collection".equals(key)) {
                    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    return objectMapper.writeValueAsString(additionalParameters.get("collection"));
                }
                if ("list".equals(key)) {
                    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    return objectMapper.writeValueAsString(additionalParameters.get("list"));
                }
                if ("array".equals(key)) {
                    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    return objectMapper.writeValueAsString(additionalParameters.get("array"));
                }

                // 判断是否传入了单值
                if ("@value".equals(key)) {
                    return objectMapper.writeValueAsString(additionalParameters.get("@value"));
                }

                // 是否绑定了SpEL上下文
                if (context == null) {
                    return null;
                }

                // 解析SpEL,得到参数值
                LOGGER.debug("execute SpEL parse expression {}", key);
                ExpressionParser parser = configuration.getParser();
                if(parser == null) {
                    // When the configuration leaves the parser unset, a default SpEL parser is
                    // made for each token.
                    parser = new SpelExpressionParser();
                }
                ParserContext parserContext = configuration.getParserContext();
                Object value;
                // Template parsing is used only when the key both starts and ends with the
                // configured markers; any other key is parsed as a plain expression.
                if(parserContext != null && key.startsWith(parserContext.getExpressionPrefix()) && key.endsWith(parserContext.getExpressionSuffix())) {
                    value = parser.parseExpression(key, parserContext).getValue(context);
                } else {
                    value = parser.parseExpression(key).getValue(context);
                }

                // Only when openTokenCount is 1 is the SpEL result turned into JSON; otherwise the
                // result must already be a String or null, since it is cast directly.
                if (openTokenCount == 1) {
                    value = objectMapper.writeValueAsString(value);
                }

                return (String) value;
            } catch (IOException | ExpressionException e) {
                // Serialization and SpEL failures are rethrown as BindingException carrying the
                // cause's text.
                throw new BindingException("param bind failed! " + e.toString());
            }
        }
    }
}
