package org.talleto.storage.db.devopsagent.requestlog.model;

import java.util.List;

import lombok.Builder;

/**
 * A validated request log search: time bounds (epoch ms, inclusive), minimum duration, repositories (outbound),
 * a tsquery, and the page (limit, offset, cursor).
 */
@Builder
public record SearchCriteria(Long timeFrom, Long timeTo, long minDurationMs, List<String> repoNames,
                             String searchQuery, String rawSearchText, int limit, int offset, Cursor cursor) {
}
