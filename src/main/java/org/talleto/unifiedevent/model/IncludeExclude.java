package org.talleto.unifiedevent.model;

import java.util.List;

/**
 * Patterns an event's criteria value must match ({@code include}) and must not match ({@code exclude}).
 */
public record IncludeExclude(List<String> include, List<String> exclude) {
}
