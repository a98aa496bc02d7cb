package com.github.brarotia.mongo.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.github.brarotia.mongo.exception.BindingException;

import java.io.IOException;
import java.util.Date;

import org.bson.types.ObjectId;

/**
 * Writes a parameter value as the JSON text that replaces a #{...} token in a command. Dates and
 * ObjectIds are written in MongoDB's extended JSON, so the parsed command holds the BSON values.
 */
public final class SerializationUtils {

    private static final ObjectMapper MAPPER = newMapper(JsonInclude.Include.ALWAYS);
    private static final ObjectMapper NON_NULL_MAPPER = newMapper(JsonInclude.Include.NON_NULL);

    private SerializationUtils() {
    }

    /**
     * @param ignoreNullProperties true for a whole object (an entity used as an example must not
     *                             match on its null properties)
     */
    public static String serializeToJsonSafely(Object value, boolean ignoreNullProperties) {
        try {
            return (ignoreNullProperties ? NON_NULL_MAPPER : MAPPER).writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new BindingException("can't serialize " + value + " to json: " + e.getMessage());
        }
    }

    private static ObjectMapper newMapper(JsonInclude.Include include) {
        SimpleModule module = new SimpleModule();
        module.addSerializer(Date.class, new JsonSerializer<Date>() {
            @Override
            public void serialize(Date value, JsonGenerator g, SerializerProvider provider) throws IOException {
                g.writeStartObject();
                g.writeNumberField("$date", value.getTime());
                g.writeEndObject();
            }
        });
        module.addSerializer(ObjectId.class, new JsonSerializer<ObjectId>() {
            @Override
            public void serialize(ObjectId value, JsonGenerator g, SerializerProvider provider) throws IOException {
                g.writeStartObject();
                g.writeStringField("$oid", value.toHexString());
                g.writeEndObject();
            }
        });
        return new ObjectMapper().registerModule(module).setSerializationInclusion(include);
    }
}
