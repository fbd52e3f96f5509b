package com.garrafen.toolbox;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Dates on the wire to the web services: ISO-8601 text in UTC, for example
 * "2024-05-01T13:45:00Z" (fractions of a second are written only when present).
 */
public class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
        // Milliseconds survive the round trip: 500 ms past the second is written with ".500".
        return new JsonPrimitive(src.toInstant().toString());
    }

    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        try {
            // getAsString fails on null, object and array values. Those failures and unparsable
            // text all become one JsonParseException.
            return Date.from(Instant.parse(json.getAsString()));
        } catch (DateTimeParseException | UnsupportedOperationException | IllegalStateException ex) {
            throw new JsonParseException("Not an ISO-8601 date: " + json, ex);
        }
    }
}
