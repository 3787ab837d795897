/*
 * Data model reporting the outcome of a PostgreSQL property trim and index step: whether the index
 * was fixed, an error text, and a map from string keys to lists of strings. Lombok supplies
 * accessors, equals/hashCode, a no-arg constructor and a named all-args constructor.
 */
package org.talleto.rest.resource.system;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"indexFixed", "error", "properties"})))
public class PostgresqlPropTrimAndIndexStatusModel {
    // Boxed Boolean, so it can be null when no index result is set.
    private Boolean indexFixed;
    private String error;
    // Starts empty only with the no-arg constructor; the all-args constructor stores whatever map
    // it is given, including null.
    private Map<String, List<String>> properties = new HashMap<>();
}
