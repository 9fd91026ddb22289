package com.dalvenex.dealbunny.android.utils;

import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.io.StringWriter;

/**
 * This class helps converting between java objects and json.
 *
 */
public class JacksonUtil {

    /**
     * Reads JSON-String as object of specified type.
     *
     * @param jsonString
     *            The JSON-String
     * @param type
     *            The type of the object
     * @return the object that is deserialized from the given JSON-String or null if can't be parsed
     */
    public static <T> T fromString(String jsonString, Class<T> type) {
        if (jsonString == null) {
            return null;
        }
        // A fresh mapper per call, set to map an empty JSON array to null and to ignore unknown
        // properties.
        ObjectMapper mapper = constructObjectMapper();

        // Any parse or mapping failure is logged and returns null, so callers cannot tell it apart
        // from null input.
        try {
            return mapper.readValue(new StringReader(jsonString), type);
        } catch (Exception e) {
            Log.e("JacksonUtil",
                    "Failed to convert String to class " + type
                            .getCanonicalName() + " stacktrace:" + Log
                            .getStackTraceString(e));
            return null;
        }
    }

    private static ObjectMapper constructObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // enables to return null if the JSON is an empty array JSON [], instead of throwing an exception
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT);

        // Do not fail on JSON properties that are not used
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper;
    }

    public static String toString(Object objectToSerialize) {
        // Uses a plain mapper without the read-side settings; returns null if serialization fails.
        ObjectMapper mapper = new ObjectMapper();

        StringWriter sw = new StringWriter();
        try {
            mapper.writeValue(sw, objectToSerialize);
        } catch (Exception e) {
            return null;
        }
        return sw.toString();
    }
}
