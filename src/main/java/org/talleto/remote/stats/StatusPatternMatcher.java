/*
 * Compiles a comma-separated status pattern into one predicate per part, and a status matches when
 * any part accepts it. Parts are trimmed, so spaces around commas are allowed, but an empty part,
 * such as between two commas, throws.
 */
package org.talleto.remote.stats;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * HTTP status patterns: comma-separated codes ({@code 404}), classes ({@code 5xx}) and ranges ({@code 500-503}).
 */
public final class StatusPatternMatcher {

    private final List<IntPredicate> parts;

    private StatusPatternMatcher(List<IntPredicate> parts) {
        this.parts = parts;
    }

    /**
     * @throws IllegalArgumentException naming the part that is none of these
     */
    public static StatusPatternMatcher compile(String pattern) {
        return new StatusPatternMatcher(Arrays.stream(pattern.split(",")).map(String::trim).map(part -> {
            // Class parts accept upper or lower case x with a leading digit from 1 to 5, e.g. 4xx
            // matches 400 through 499.
            if (part.matches("[1-5][xX][xX]")) {
                int group = part.charAt(0) - '0';
                return (IntPredicate) status -> status / 100 == group;
            }
            if (part.matches("\\d{3}(-\\d{3})?")) {
                int from = Integer.parseInt(part.substring(0, 3));
                // For a single code both substrings read the same three digits, so 404 becomes the
                // range 404 to 404.
                int to = Integer.parseInt(part.substring(part.length() - 3));
                return (IntPredicate) status -> status >= from && status <= to;
            }
            throw new IllegalArgumentException("Invalid statusPattern part '" + part
                    + "'. Expected codes (404), classes (5xx) or ranges (500-503), separated by commas");
        }).toList());
    }

    public boolean matches(int status) {
        return parts.stream().anyMatch(part -> part.test(status));
    }
}
