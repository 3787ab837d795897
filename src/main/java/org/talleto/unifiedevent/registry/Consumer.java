package org.talleto.unifiedevent.registry;

import java.util.Map;

import org.talleto.unifiedevent.constants.FilterCriteriaType;
import org.talleto.unifiedevent.constants.SupportedConsumers;
import org.talleto.unifiedevent.model.IncludeExclude;

/**
 * A consumer's registration for one event: where to send it and its filters.
 */
public record Consumer(SupportedConsumers name, String url, Map<FilterCriteriaType, IncludeExclude> filters) {
}
