/*
 * Resolves #{...} place-holders in a command string into values taken from a ParameterHolder, and
 * wraps the finished text in a StaticCommandSource. parse drives GenericTokenParser, which calls
 * ParameterMappingTokenHandler with the content of each place-holder.
 */
package com.github.brarotia.mongo.command;

import com.github.brarotia.mongo.exception.BindingException;
import com.github.brarotia.mongo.mapping.ParameterHolder;
import com.github.brarotia.mongo.parsing.GenericTokenParser;
import com.github.brarotia.mongo.parsing.TokenHandler;
import com.github.brarotia.mongo.session.Configuration;
import com.github.brarotia.mongo.util.SerializationUtils;
import com.github.brarotia.util.StringUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * parse dynamic command into a MongoDB command, replacing parameter place-holders with actual parameter values.
 *
 */
public class DynamicCommandBuilder {
    private final Configuration configuration;
    private static Logger LOGGER = LoggerFactory.getLogger(DynamicCommandBuilder.class);

    public DynamicCommandBuilder(Configuration configuration) {
        this.configuration = configuration;
    }

    public CommandSource parse(String originalCommandSource, ParameterHolder parameterHolder) {
        // Start and end times, in epoch milliseconds, are logged at debug level to time the
        // substitution.
        LOGGER.debug("start parse time: {}", new Date().getTime());
        ParameterMappingTokenHandler handler = new ParameterMappingTokenHandler(parameterHolder);
        // place-holders use the form #{name}
        GenericTokenParser parser = new GenericTokenParser("#{", "}", handler);
        String command = parser.parse(originalCommandSource);
        LOGGER.debug("end parse time: {}", new Date().getTime());
        LOGGER.debug("parsed command: {}", command);
        return new StaticCommandSource(command, configuration);
    }

    private static class ParameterMappingTokenHandler implements TokenHandler {
        // save parameters those must be serialized into MongoDB command
        private final ParameterHolder parameterHolder;

        public ParameterMappingTokenHandler(ParameterHolder parameterHolder) {
            this.parameterHolder = parameterHolder;
        }

        @Override
        public String handleToken(String content, int openTokenCount) {
            try {
                // an empty place-holder yields no value
                if (StringUtil.isEmpty(content)) {
                    return null;
                }
                // remove blank characters before and after the value
                String key = content.trim();
                // With more than one open token, the raw value is inserted without serialization
                // and must be a String; any other type fails the cast and surfaces as a
                // BindingException.
                if (openTokenCount > 1) {
                    return (String) parameterHolder.getPropertyValue(key);
                }
                // Otherwise the value is serialized to JSON; the flag is true only for the keys
                // @value, collection, list and array.
                return SerializationUtils.serializeToJsonSafely(parameterHolder.getPropertyValue(key),
                        "@value".equals(key) || "collection".equals(key) || "list".equals(key) || "array".equals(key));
            } catch (Exception e) {
                // Every exception from lookup, casting or serialization is rethrown as a
                // BindingException carrying the cause's text.
                throw new BindingException("param bind failed! " + e.toString());
            }
        }
    }
}
