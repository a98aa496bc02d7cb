/*
 * Writes a Date as a text value in the JVM's default time zone, to millisecond precision; a null
 * Date becomes a JSON null.
 */
package com.github.brarotia.mongo.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class CustomDateSerializer extends JsonSerializer<Date> {

    /**
     * The formatter below is built from this pattern once, when the class loads, so a later
     * assignment to this field does not change the output.
     */
    public static String format = "yyyy-MM-dd HH:mm:ss.SSS";
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);

    @Override
    public void serialize(Date value, JsonGenerator g, SerializerProvider provider) throws IOException {
        if (value != null) {
            // The default zone is read on each call; for example, epoch zero in a JVM set to UTC
            // gives "1970-01-01 00:00:00.000".
            g.writeString(formatter.format(LocalDateTime.ofInstant(value.toInstant(), ZoneId.systemDefault())));
        } else {
            g.writeNull();
        }

    }



}
