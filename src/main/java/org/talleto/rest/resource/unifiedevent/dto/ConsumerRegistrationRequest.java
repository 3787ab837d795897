/*
 * Request body for consumer registration, holding a consumer name, its URL and, for each event, a
 * map from filter-criteria type to include/exclude rules; @Builder adds a builder alongside the
 * canonical constructor.
 */
package org.talleto.rest.resource.unifiedevent.dto;

import java.util.Map;

import lombok.Builder;

import org.talleto.unifiedevent.constants.FilterCriteriaType;
import org.talleto.unifiedevent.constants.SupportedConsumers;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.talleto.unifiedevent.model.IncludeExclude;

@Builder
public record ConsumerRegistrationRequest(SupportedConsumers name,
                                          String url,
                                          Map<SupportedUnifiedEvents, Map<FilterCriteriaType, IncludeExclude>> event) {
}
