package org.talleto.aql.result;

import java.util.List;
import java.util.Map;

import lombok.Value;

/**
 * The rows an AQL query found.
 */
@Value
public class AqlRestResult {
    List<Map<String, Object>> results;
}
