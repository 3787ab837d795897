package org.jfrog.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the maker's shared JSON writer (see README).
 */
public final class JsonUtils {

    private static final JsonUtils INSTANCE = new JsonUtils();
    private final ObjectMapper mapper = new ObjectMapper();

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public String valueToString(Object value, boolean pretty) {
        try {
            return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value) : mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write JSON: " + e.getMessage(), e);
        }
    }
}
