/*
 * Turns an AQL result into a JSON response body in the AQL result shape. The body is written only
 * when the container pulls the output.
 */
package org.talleto.rest.util;

import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.StreamingOutput;

import org.talleto.aql.result.AqlRestResult;

public final class ResponseUtils {

    /**
     * AUTO_CLOSE_TARGET is off, so writeValue leaves the container's output stream open.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    private ResponseUtils() {
    }

    /**
     * @return the result as AQL's JSON: {@code {"results": [...], "range": {...}}}
     */
    public static StreamingOutput aqlRestResultToStreamingOutput(AqlRestResult result) {
        int total = result.getResults().size();
        // The range always covers the whole list: 3 results give start_pos 0, end_pos 3, total 3.
        return out -> MAPPER.writeValue(out, Map.of("results", result.getResults(),
                "range", Map.of("start_pos", 0, "end_pos", total, "total", total)));
    }
}
